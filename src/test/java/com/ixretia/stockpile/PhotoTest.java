/*
 * Job 6: a file input opens the photo or video dialog; the camera writes to the photos provider,
 * the gallery's images come back re-encoded and downsized, and a cancel answers null.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics mode gives real bitmap encoding and decoding, so the PNG written here and the
 * JPEG the app produces have their true pixel sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppCase {
    /**
     * The one-element array lets the lambda in choose store the reply. answered records separately
     * that the callback ran, because a cancel answers null, and null alone looks the same as no
     * answer.
     */
    private final Uri[][] answer = new Uri[1][];
    private boolean answered;

    /** Opens the file chooser as an input with this accept type and mode does. */
    private AlertDialog choose(String accept, int mode) {
        ValueCallback<Uri[]> cb = uris -> { answer[0] = uris; answered = true; };
        // The params carry one accept type and the given mode, with capture off and createIntent
        // returning null. This means the dialog and the intents that follow come from the app
        // itself.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void galleryImagesComeBackAsDownsizedJpegs() throws Exception {
        AlertDialog dialog = choose("image/*", FileChooserParams.MODE_OPEN_MULTIPLE);
        assertEquals("Invoice photo", shadowOf(dialog).getTitle());
        // Item 1 of the image dialog starts a chooser for result with request code 21. Because the
        // mode is MODE_OPEN_MULTIPLE, the wrapped intent allows several picks.
        shadowOf(dialog).clickOnItem(1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, pick.requestCode);
        assertEquals("Invoice photo", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A 6000 by 1000 PNG written into the cache is returned as the gallery's pick through a
        // file URI.
        File big = new File(activity.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            Bitmap.createBitmap(6000, 1000, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(big)));
        // The answer is a photos-provider URI named pick-, then digits, then .jpg.
        // PhotoProvider.getType reports it as image/jpeg from that suffix.
        Uri jpeg = answer[0][0];
        assertTrue(jpeg.toString().matches("content://com\\.ixretia\\.stockpile\\.photos/pick-\\d+\\.jpg"));
        assertEquals("image/jpeg", activity.getContentResolver().getType(jpeg));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = activity.getContentResolver().openInputStream(jpeg)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // Decoding bounds only, the stored JPEG is 1500 pixels wide, a quarter of the 6000-pixel
        // source; its height is not checked.
        assertEquals(1500, bounds.outWidth);
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    @Test
    public void cameraCaptureAnswersTheScanFile() throws Exception {
        // The camera permission is granted and a camera app installed, so item 0 can start the
        // capture directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installActivityFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        shadowOf(choose("image/*", FileChooserParams.MODE_OPEN)).clickOnItem(0);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Capture uses request code 20, and EXTRA_OUTPUT points at scan.jpg in the photos
        // provider, which maps to scan.jpg in the cache.
        assertEquals(20, capture.requestCode);
        Uri scan = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.ixretia.stockpile.photos/scan.jpg", scan.toString());
        // the camera writes through the provider
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(scan)) {
            // Writing through the resolver opens the provider's file in write mode. The three
            // bytes are not an image and are never decoded.
            out.write(new byte[] {1, 2, 3});
        }
        // The camera's reply carries no data, and the app answers with the output URI it handed
        // out.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {scan}, answer[0]);
    }

    @Test
    public void videoInputOpensVideoClipAndCancelAnswersNull() {
        AlertDialog dialog = choose("video/*", FileChooserParams.MODE_OPEN);
        assertEquals("Video clip", shadowOf(dialog).getTitle());
        // Cancelling the dialog has to call the callback with null, because WebView expects each
        // file chooser callback to be answered. idle runs whatever the cancel posted.
        dialog.cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(answer[0]);
    }
}
