/*
 * The com.ixretia.stockpile.photos authority: serves the file in getCacheDir() named by a URI's
 * last path segment, for the camera's output, the re-encoded picks and the shared reports.
 */
package com.ixretia.stockpile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Opens, names and sizes the app's cache files; it never inserts, updates or deletes. */
public class PhotoProvider extends ContentProvider {
    /**
     * Returning true reports that the provider is ready. Nothing needs setting up here, because
     * each call resolves its file from the context when it runs.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Maps a URI to a file directly under the cache directory using only its last path segment.
     * Content URIs ending in /scan.jpg and /pick-5.jpg reach cache/scan.jpg and cache/pick-5.jpg;
     * the earlier segments play no part.
     */
    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "r" or "w", into descriptor flags.
        // This lets the camera write the same file that is later opened for reading.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the name's suffix alone and is case-sensitive. "pick-1.jpg" gives
        // image/jpeg, while "scan.JPG" or a name with an unlisted suffix falls through to
        // application/octet-stream.
        String name = uri.getLastPathSegment();
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Projection, selection and sort order are ignored, so the cursor always has the
        // display-name and size columns and exactly one row. For a missing file, File.length gives
        // 0, so the row still appears, with size 0.
        File f = file(uri);
        MatrixCursor c = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[] {f.getName(), f.length()});
        return c;
    }

    /**
     * Files are written only through openFile in a write mode; insert, update and delete throw on
     * every call.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
