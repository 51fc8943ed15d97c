/*
 * Jobs 2 to 5: the report saved to Downloads, sent as text, shared as a file and printed.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class ReportTest extends AppCase {
    /**
     * This short ASCII body, starting with a PDF header, is the content used by the save and share
     * tests.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);

    /** The bytes of the Downloads entry that the app saved under name. */
    private byte[] download(String name) throws Exception {
        // Finds the Downloads row by display name, takes its _ID, and reads the content through
        // that row's URI. moveToFirst fails the test when no row matches.
        try (Cursor c = activity.getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = activity.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    @Test
    public void saveFileWritesTheDecodedPdfToDownloads() throws Exception {
        // The value is a data URL, and the base64 after its comma is decoded. The name "Q3
        // report/1.pdf" is saved as "Q3report1.pdf", with the space and slash dropped.
        call("saveFile", "Q3 report/1.pdf",
                "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP));
        assertArrayEquals(PDF, download("Q3report1.pdf"));
        assertEquals("Saved Q3report1.pdf to Downloads", ShadowToast.getTextOfLatestToast());
        // A value with no comma has no base64 part to decode, so nothing is saved and the failure
        // toast shows.
        call("saveFile", "x.pdf", "no comma here");
        assertEquals("Could not save the PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFileBeforeAndroid10AsksForStorageThenSaves() throws Exception {
        // SDK_INT 28 selects the pre-Android-10 path. The finally restores 35 because the field is
        // static and later tests share it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            call("saveFile", "old.pdf",
                    "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP));
            // The save waits for the permission answer and writes only after
            // onRequestPermissionsResult arrives with the request's own code and a granted result.
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    asked.requestedPermissions);
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // On this path the file goes straight into the public Downloads directory, with the
            // name unchanged.
            File out = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "old.pdf");
            assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
            assertEquals("Saved old.pdf to Downloads", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void shareTextOpensTheSendReportChooser() throws Exception {
        // Text is sent rather than saved: a chooser titled "Send report" wraps an ACTION_SEND of
        // type text/plain with the subject "Counter report".
        call("shareText", "Rice: 4");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send report", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Counter report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Rice: 4", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileSharesBareBase64FromTheCacheAndSavesADataUrl() throws Exception {
        // Bare base64 with no data: prefix is written to the cache and shared through the photos
        // provider. "dir/stock report.pdf" becomes "stock_report.pdf": the directory part is
        // dropped and the space becomes an underscore.
        call("shareFile", "dir/stock report.pdf", Base64.encodeToString(PDF, Base64.NO_WRAP),
                "application/pdf");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share report", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // The read grant lets the receiving app open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixretia.stockpile.photos/stock_report.pdf", stream.toString());
        assertEquals("application/pdf", activity.getContentResolver().getType(stream));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }

        // The same content sent as a data URL is saved to Downloads instead of shared, under the
        // same cleaned-up name.
        call("shareFile", "stock report.pdf",
                "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP),
                "application/pdf");
        assertArrayEquals(PDF, download("stock_report.pdf"));
        assertEquals("Saved stock_report.pdf to Downloads", ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's WebView has no print adapter; this one stands in for the page's. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // The adapter does nothing on layout or write. The test needs only an adapter to
            // exist, so that print can be called with it.
            return new PrintDocumentAdapter() {
                public void onLayout(PrintAttributes old, PrintAttributes now,
                        CancellationSignal cancel, LayoutResultCallback done, Bundle extras) { }
                public void onWrite(PageRange[] pages, ParcelFileDescriptor out,
                        CancellationSignal cancel, WriteResultCallback done) { }
            };
        }
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printPageHandsTheWebViewToPrintManager() throws Exception {
        String[] job = new String[1];
        // A dynamic proxy for the print service interface records the job name passed to print and
        // answers null to every call.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(
                IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("print")) job[0] = (String) args[0];
                    return null;
                });
        // Registering a PrintManager built on the proxy as the context's print service routes the
        // app's printPage to it.
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        context.setSystemService(Context.PRINT_SERVICE, new PrintManager(activity, service, 0, 0));
        call("printPage");
        // The job must be named "Stockpile report".
        assertEquals("Stockpile report", job[0]);
    }
}
