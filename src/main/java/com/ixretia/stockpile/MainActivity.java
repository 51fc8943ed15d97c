/*
 * Hosts the whole app in one WebView whose pages come out of the APK's www assets under an https
 * address, and links the page to Android through the StockpileAndroid JavaScript interface. Page
 * calls are moved onto the UI thread, where they save, share or print reports, drive the
 * ScanService foreground service and run Google sign-in and Drive upload. A file-chooser request
 * opens a camera-or-gallery dialog, and its result returns through onActivityResult into the
 * single pending fileCallback. Google work is a chain: account chooser (9001), a token request
 * answered on a background HandlerThread, an optional consent screen (9002 or 9003), then a
 * JavaScript call back into the page. Fields such as videoMode, allowMultiple, drivePending,
 * driveName and driveContent carry state between these asynchronous steps.
 */
package com.ixretia.stockpile;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    /**
     * Request codes that tell camera, gallery, camera-permission and storage-permission results
     * apart; the Google flows use the literals 9001 to 9003, and the notification permission
     * request uses 23.
     */
    private static final int REQ_CAMERA = 20;
    private static final int REQ_GALLERY = 21;
    private static final int REQ_CAMERA_PERMISSION = 22;
    private static final int REQ_STORAGE = 24;

    private WebView web;
    /**
     * The WebView's pending chooser callback; at most one is held, and finishFiles clears it after
     * answering, so any later result finds null and is dropped.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI passed to the camera as EXTRA_OUTPUT; on RESULT_OK this URI, not the returned
     * intent, is what the page receives.
     */
    private Uri cameraUri;
    /**
     * Set when startCamera had to ask for CAMERA first, so that only that permission answer
     * retries the camera.
     */
    private boolean pendingCamera;
    /**
     * A report held while Android 6 to 9 ask for storage; the storage answer saves it or shows
     * the failure toast.
     */
    private String pendingSaveName, pendingSaveData;
    /**
     * Chosen on each chooser request from the accept types; it switches the dialog labels, the
     * capture action, the output file name and the gallery MIME type.
     */
    public boolean videoMode;

    /**
     * True between setScanning(true) and setScanning(false); onPause uses it to keep the WebView
     * running, and onDestroy clears it.
     */
    private boolean scanning;

    /**
     * True when the page's chooser is in MODE_OPEN_MULTIPLE; only then does the gallery picker
     * offer several files.
     */
    private boolean allowMultiple;

    /**
     * True between onResume and onPause; when a scan ends it decides whether the service gets
     * SCAN_DONE or is just stopped.
     */
    private boolean inFront;

    /**
     * Written by the page through setNavState on the bridge thread and read by handleBack on the
     * UI thread.
     */
    public boolean navWantsBack;

    /**
     * The account picked at sign-in, reused so later Drive requests skip the chooser; it lasts
     * only as long as this activity instance.
     */
    private Account googleAccount;
    /**
     * Created on the first token request and then reused; every AccountManager token callback runs
     * on its looper.
     */
    private HandlerThread googleAuthThread;
    /**
     * Set when a Drive link or upload had to start sign-in first, so the 9001 result asks for the
     * Drive token rather than the sign-in token.
     */
    private boolean drivePending;
    /**
     * An upload waiting for a Drive token; deliverDriveToken takes and clears it, and
     * deliverDriveError clears it.
     */
    private String driveName, driveContent;

    /** Methods the page calls through window.StockpileAndroid. */
    private final class Bridge {
        /**
         * Bridge methods are called on a WebView background thread, so work that touches the UI is
         * posted with runOnUiThread.
         */
        @JavascriptInterface public void saveFile(final String name, final String dataUrl) {
            runOnUiThread(new Runnable() { public void run() { writeDownload(name, dataUrl); } });
        }
        /**
         * Answers at once from the night bits of uiMode, so the page can pick a theme before it
         * first paints.
         */
        @JavascriptInterface public boolean isSystemDark() {
            int mode = getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        }
        @JavascriptInterface public void setNavState(boolean canGoBack) {
            navWantsBack = canGoBack;
        }
        /**
         * Returns the whole report as a string in the platform charset, or null when no report
         * exists or reading fails.
         */
        @JavascriptInterface public String getCrashReport() {
            try {
                File f = new File(getFilesDir(), "crash-report.txt");
                if (!f.exists()) return null;
                java.io.FileInputStream fin = new java.io.FileInputStream(f);
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = fin.read(buf)) > 0) bos.write(buf, 0, n);
                fin.close();
                return bos.toString();
            } catch (Throwable t) { return null; }
        }
        /**
         * A missing file or a failed delete is ignored.
         */
        @JavascriptInterface public void clearCrashReport() {
            try { (new File(getFilesDir(), "crash-report.txt")).delete(); } catch (Throwable t) {}
        }
        @JavascriptInterface public void shareText(final String text) {
            runOnUiThread(new Runnable() { public void run() {
                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_SUBJECT, "Counter report");
                // A null text is shared as an empty body instead of being dropped.
                si.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                startActivity(Intent.createChooser(si, "Send report"));
            } });
        }
        @JavascriptInterface public void shareFile(final String name, final String dataUrl, final String mime) {
            runOnUiThread(new Runnable() { public void run() { doShareFile(name, dataUrl, mime); } });
        }
        @JavascriptInterface public void printPage() {
            runOnUiThread(new Runnable() { public void run() { doPrint(); } });
        }
        /**
         * Starts or stops the foreground scan mode; see setScanRunning.
         */
        @JavascriptInterface public void setScanning(final boolean on) {
            runOnUiThread(new Runnable() { public void run() { setScanRunning(on); } });
        }
        @JavascriptInterface public void setScanProgress(final int done, final int total) {
            runOnUiThread(new Runnable() { public void run() { sendProgress(done, total); } });
        }
        /**
         * The result reaches the page later as window.__googleAccessToken or
         * window.__googleSignInError.
         */
        @JavascriptInterface public void googleSignIn() {
            runOnUiThread(new Runnable() { public void run() { startGoogleSignIn(); } });
        }
        /**
         * Queues the upload and then gets a Drive token; the outcome reaches the page as
         * window.__driveUploadResult or window.__driveError.
         */
        @JavascriptInterface public void driveUpload(final String name, final String jsonText) {
            runOnUiThread(new Runnable() { public void run() { startDriveUpload(name, jsonText); } });
        }
        /**
         * Only fetches a Drive token, which the page receives as window.__driveToken.
         */
        @JavascriptInterface public void driveLink() {
            runOnUiThread(new Runnable() { public void run() { startDriveLink(); } });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Crash reporter: writes the full stack trace to the app's private
        // files dir, where the page can read it back through getCrashReport.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        web = new WebView(this);
        // Background shown until the page's first paint.
        web.setBackgroundColor(android.graphics.Color.parseColor("#F7F5F0"));
        WebSettings s = web.getSettings();
        // JavaScript is needed for both the page and the bridge; DOM storage and database keep the
        // page's saved data between runs.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Pages are not loaded from file URLs; they arrive through the https interception in
        // serve.
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The name must match window.StockpileAndroid as used by the page.
        web.addJavascriptInterface(new Bridge(), "StockpileAndroid");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // A previous chooser that was never answered is cancelled with null before it is
                // replaced, so the WebView is not left waiting on it.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = cb;
                // An accept type mentioning video picks a clip; anything
                // else is an invoice photo.
                boolean wantVideo = false;
                String[] types = params.getAcceptTypes();
                if (types != null) {
                    for (String t : types) {
                        if (t != null && t.contains("video")) { wantVideo = true; break; }
                    }
                }
                videoMode = wantVideo;
                allowMultiple = (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // Returning true tells the WebView this activity will answer cb.
                choosePhoto();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // The app's real files are served straight out of the APK's
            // own assets, under a fixed invented https:// address.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                return serve(req.getUrl());
            }
            // Addresses other than the app's own go out to other apps;
            // the app's own pages load here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // True cancels the WebView load; openExternal returns false when nothing could
                // open the address, so such a link then loads inside the WebView.
                return shouldHandleExternal(req.getUrl().toString());
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older overload, taking a plain string, for WebView versions that call it instead
                // of the request form.
                return shouldHandleExternal(url);
            }
        });

        setContentView(web);
        // The entry page goes through shouldInterceptRequest and so comes from
        // assets/www/index.html.
        web.loadUrl("https://stockpile.invalid/index.html");

        // Runs after setContentView so the back callback exists before the user can press back.
        registerBackCallback();
    }

    /** The in-app address every request for a "file" is asked of. */
    private static final String ASSET_HOST = "stockpile.invalid";

    /**
     * Turn a request for the app's invented remote address into that
     * file out of the APK's own assets. Anything else is left for the
     * WebView to handle.
     */
    private WebResourceResponse serve(Uri uri) {
        // Returning null lets the WebView fetch the request itself, so addresses on any other host
        // go to the network.
        if (uri == null || !ASSET_HOST.equals(uri.getHost())) return null;
        String path = uri.getPath();
        if (path == null || path.equals("/")) path = "/index.html";
        // never reach above the app's own www files
        if (path.contains("..")) return missing();
        try {
            InputStream in = getAssets().open("www" + path);
            String mime = "application/octet-stream";
            String enc = null;
            // The type comes from the file extension; other files go out as
            // application/octet-stream with no encoding.
            if (path.endsWith(".html")) { mime = "text/html"; enc = "utf-8"; }
            else if (path.endsWith(".js")) { mime = "text/javascript"; enc = "utf-8"; }
            else if (path.endsWith(".wasm")) mime = "application/wasm";
            else if (path.endsWith(".gz")) mime = "application/gzip";
            return new WebResourceResponse(mime, enc, 200, "OK", null, in);
        } catch (IOException e) {
            // A missing asset gets an empty 404 rather than null, so a request to this host never
            // reaches the network.
            return missing();
        }
    }

    private WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not found", null,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Item 0 uses the camera and item 1 the gallery; cancelling the dialog answers the page with
     * null.
     */
    private void choosePhoto() {
        String title = videoMode ? "Video clip" : "Invoice photo";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(new String[]{
                        videoMode ? "Record video" : "Take photo",
                        videoMode ? "Choose video" : "Choose photo"
                }, (d, which) -> {
                    if (which == 0) {
                        startCamera();
                    } else {
                        startGallery();
                    }
                })
                .setOnCancelListener(d -> finishFile(null))
                .show();
    }

    private void startCamera() {
        // Without the permission this returns at once, and onRequestPermissionsResult calls
        // startCamera again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingCamera = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
            return;
        }
        // The old capture file is deleted first so a new capture does not find an earlier scan's
        // file left in place.
        File out = new File(getCacheDir(), videoMode ? "scan.mp4" : "scan.jpg");
        if (out.exists()) {
            out.delete();
        }
        // Same file name as the cache file above, under the app's com.ixretia.stockpile.photos
        // authority.
        cameraUri = Uri.parse(videoMode
                ? "content://com.ixretia.stockpile.photos/scan.mp4"
                : "content://com.ixretia.stockpile.photos/scan.jpg");
        Intent cam = new Intent(videoMode
                ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE);
        cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // ClipData carries the URI grant along to the camera app.
        cam.setClipData(ClipData.newRawUri("scan", cameraUri));
        // With no app able to capture, the gallery is offered instead.
        if (cam.resolveActivity(getPackageManager()) == null) {
            startGallery();
            return;
        }
        startActivityForResult(cam, REQ_CAMERA);
    }

    private void startGallery() {
        // GET_CONTENT with CATEGORY_OPENABLE only lists files that can be opened as a stream.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType(videoMode ? "video/*" : "image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // allow several invoices at once, only when asked for
        if (allowMultiple) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(Intent.createChooser(pick, videoMode ? "Video clip" : "Invoice photo"),
                REQ_GALLERY);
    }

    private void finishFile(Uri uri) {
        // A null URI means cancel and reaches the page as a null result.
        finishFiles(uri == null ? null : new Uri[]{uri});
    }

    /** Hands one or more picked files back to the page, downsized. */
    private void finishFiles(Uri[] uris) {
        if (fileCallback == null) return;
        if (uris == null) {
            fileCallback.onReceiveValue(null);
        } else {
            Uri[] out = new Uri[uris.length];
            for (int i = 0; i < uris.length; i++) {
                // Each pick goes through toJpeg; a video cannot be decoded as a bitmap, so it
                // comes back unchanged.
                out[i] = toJpeg(uris[i]);
            }
            fileCallback.onReceiveValue(out);
        }
        fileCallback = null;
    }

    /**
     * Re-encodes a picked image as a JPEG in the cache, sampled down while
     * decoding so its longer side stays near 2800 px. Anything that can't
     * be decoded is handed back unchanged.
     */
    private Uri toJpeg(Uri source) {
        if (source == null) return null;
        final int maxDim = 2800;
        // The source is opened twice because the bounds pass uses up the first stream.
        try (InputStream probe = getContentResolver().openInputStream(source)) {
            if (probe == null) return source;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(probe, null, bounds);
            int sample = 1;
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            while (side / sample > maxDim) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream full = getContentResolver().openInputStream(source)) {
                // In video mode the bounds are -1, so sample stays 1 and this decode returns null,
                // leaving the source unchanged.
                Bitmap bmp = BitmapFactory.decodeStream(full, null, opts);
                if (bmp == null) return source;
                // A time-stamped name gives each pick its own cache file.
                String name = "pick-" + System.currentTimeMillis() + ".jpg";
                File out = new File(getCacheDir(), name);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 92, os);
                }
                bmp.recycle();
                return Uri.parse("content://com.ixretia.stockpile.photos/" + name);
            }
        } catch (Exception e) {
            // Any read, decode or write failure returns the original URI, so the page still gets a
            // file.
            return source;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the camera and storage requests are acted on; the notification request (code 23)
        // passes through untouched.
        if (code == REQ_STORAGE && pendingSaveData != null) {
            String name = pendingSaveName, data = pendingSaveData;
            pendingSaveName = null;
            pendingSaveData = null;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                writeDownload(name, data);
            } else {
                android.widget.Toast.makeText(this, "Could not save the PDF", android.widget.Toast.LENGTH_LONG).show();
            }
        }
        if (code == REQ_CAMERA_PERMISSION && pendingCamera) {
            pendingCamera = false;
            // An empty results array, as from an interrupted request, counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                finishFile(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == REQ_CAMERA) {
            finishFile(result == RESULT_OK ? cameraUri : null);
        } else if (code == REQ_GALLERY) {
            // Several picks arrive as ClipData, a single one as the data URI.
            if (result == RESULT_OK && data != null) {
                // Several picks arrive as ClipData items, each passed on by its URI.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    Uri[] all = new Uri[n];
                    for (int i = 0; i < n; i++) {
                        all[i] = data.getClipData().getItemAt(i).getUri();
                    }
                    finishFiles(all);
                } else {
                    finishFile(data.getData());
                }
            } else {
                finishFile(null);
            }
        } else if (code == 9001) {
            // First sign-in: the account name we asked the user to pick.
            if (result == RESULT_OK) {
                // The chooser gives back only the account name; the type is always com.google.
                if (data == null) {
                    deliverGoogleError("no account returned");
                } else {
                    String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (name == null) {
                        deliverGoogleError("no account returned");
                    } else {
                        googleAccount = new Account(name, "com.google");
                        // A Drive action waiting on sign-in gets the Drive token, and the queued
                        // upload goes out when that token arrives.
                        if (drivePending) {
                            drivePending = false;
                            requestDriveToken(googleAccount);
                        } else {
                            requestGoogleToken(googleAccount);
                        }
                    }
                }
            } else if (drivePending) {
                // A cancel during a sign-in started for Drive is reported as a Drive error, which
                // also drops any queued upload.
                drivePending = false;
                deliverDriveError("cancelled");
            } else {
                deliverGoogleError("cancelled");
            }
        } else if (code == 9002) {
            // Google wanted the user to approve the access; if they did,
            // ask for the token again for the account we already know.
            if (result == RESULT_OK) {
                // Consent approved: the sign-in token is asked for again with the stored account.
                if (googleAccount == null) {
                    deliverGoogleError("no account stored");
                } else {
                    requestGoogleToken(googleAccount);
                }
            } else {
                deliverGoogleError("cancelled");
            }
        } else if (code == 9003) {
            // Consent for Drive approved; a queued upload still waits in driveName and goes out
            // with the new token.
            if (result == RESULT_OK) {
                if (googleAccount == null) {
                    deliverDriveError("no account stored");
                } else {
                    requestDriveToken(googleAccount);
                }
            } else {
                deliverDriveError("cancelled");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(ScanService.DONE_ID);
        }
        // Pairs with onPause; also resumes timers in case they were paused.
        if (web != null) { web.onResume(); web.resumeTimers(); }
    }

    @Override
    protected void onPause() {
        inFront = false;
        super.onPause();
        if (scanning && web != null) {
            // Keep the page (and its scan loop) running while in the
            // background.
            web.onResume();
            web.resumeTimers();
        }
    }

    @Override
    protected void onDestroy() {
        // Scan mode is cleared and the service stopped so it does not outlive the activity; stop
        // failures are ignored. The auth thread, if started, ends with this instance.
        scanning = false;
        try { stopService(new Intent(this, ScanService.class)); } catch (Exception e) {}
        if (googleAuthThread != null) googleAuthThread.quitSafely();
        super.onDestroy();
    }

    private void setScanRunning(boolean on) {
        // On: asks for the notification permission, starts ScanService, keeps the screen on. Off:
        // lets the screen sleep and ends the service in one of two ways.
        scanning = on;
        if (on) {
            askNotification();
            // keep the process alive in real foreground mode while scanning
            try {
                Intent svc = new Intent(this, ScanService.class);
                // From API 26 a service started this way must make itself a foreground service,
                // which the start method here requires.
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
                else startService(svc);
            } catch (Exception e) {}
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ScanService.DONE_ID);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // In the background the service is sent SCAN_DONE rather than stopped; if that start
            // fails it is simply stopped.
            if (!inFront) {
                // scan ended while the app is in the background: tell the
                // service the scan is done
                try {
                    Intent svc = new Intent(this, ScanService.class);
                    svc.setAction("com.ixretia.stockpile.SCAN_DONE");
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
                    else startService(svc);
                } catch (Exception e) {
                    stopService(new Intent(this, ScanService.class));
                }
            } else {
                try { stopService(new Intent(this, ScanService.class)); } catch (Exception e) {}
            }
        }
    }

    /**
     * Each update is a fresh start command with action SCAN_PROGRESS and the done and total
     * extras; failures are ignored.
     */
    private void sendProgress(int done, int total) {
        try {
            Intent svc = new Intent(this, ScanService.class);
            svc.setAction("com.ixretia.stockpile.SCAN_PROGRESS");
            svc.putExtra("done", done);
            svc.putExtra("total", total);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
            else startService(svc);
        } catch (Exception e) {}
    }

    /** Allows a Back gesture on one of the app's own screens to step back
     *  through those screens, instead of closing the app at once. */
    public void handleBack() {
        // When the page said it can go back, its own window.__ipGoBack is called if defined and
        // its reply goes to backIfPageAllows; otherwise the platform back handling runs and
        // finishes the activity.
        if (navWantsBack && web != null) {
            web.evaluateJavascript(
                    "window.__ipGoBack && window.__ipGoBack()", this::backIfPageAllows);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Older versions arrive here; Android 13 and newer arrive through BackCallback, and both
        // reach handleBack.
        handleBack();
    }

    /** Leaves the screen when the page's reply contains a 0. */
    private void backIfPageAllows(String reply) {
        if (reply != null && reply.contains("0")) {
            super.onBackPressed();
        }
    }

    /** On Android 13+, back gestures arrive through an OnBackInvokedCallback. */
    private void registerBackCallback() {
        // Registered only on API 33 and newer, where getOnBackInvokedDispatcher exists.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    new BackCallback(this));
        }
    }

    private void askNotification() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; its answer is not acted on.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 23);
        }
    }


    /** Writes a page-rendered PDF report to the public Downloads folder. */
    private void writeDownload(String rawName, String dataUrl) {
        try {
            // Characters outside letters, digits, dot, underscore and dash are dropped: "Q3
            // report/1.pdf" becomes "Q3report1.pdf"; a null or fully stripped name becomes
            // counter.pdf.
            String safe = (rawName == null ? "counter.pdf" : rawName)
                    .replaceAll("[^A-Za-z0-9._-]", "");
            if (safe.isEmpty()) safe = "counter.pdf";
            // Only the part after the first comma is base64 data, as in
            // "data:application/pdf;base64,<data>"; no comma shows the failure toast.
            int comma = dataUrl == null ? -1 : dataUrl.indexOf(',');
            if (comma < 0) throw new IllegalArgumentException("empty");
            byte[] pdf = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // Only names ending in .pdf get application/pdf.
            String mime = safe.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safe);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                // IS_PENDING 1 hides the new Downloads entry while it is written; setting 0
                // afterwards publishes it.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri item = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (item == null) throw new IllegalStateException("insert");
                try (OutputStream os = getContentResolver().openOutputStream(item)) {
                    if (os == null) throw new IllegalStateException("stream");
                    os.write(pdf);
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(item, values, null, null);
            } else {
                // Before API 29 the file is written straight into the public Downloads folder,
                // replacing any file with the same name; from API 23 that needs the storage
                // permission, asked for first, after which onRequestPermissionsResult saves again.
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    pendingSaveName = safe;
                    pendingSaveData = dataUrl;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                    return;
                }
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloads.exists()) downloads.mkdirs();
                File out = new File(downloads, safe);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(pdf);
                }
                Uri.fromFile(out);
            }
            android.widget.Toast.makeText(this, "Saved " + safe + " to Downloads", android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "Could not save the PDF", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Fires off the platform print dialog for the current screen. */
    public void doPrint() {
        try {
            if (web != null) {
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // The adapter renders the WebView's current content; any failure is ignored.
                pm.print("Stockpile report", web.createPrintDocumentAdapter("Stockpile report"), null);
            }
        } catch (Exception e) { }
    }

    /** Shares bare base64 data through the system share sheet; a data URL
     *  is saved to Downloads instead. */
    public void doShareFile(String rawName, String dataUrl, String mime) {
        try {
            // Any path up to the last slash or backslash is removed, then other disallowed
            // characters become underscores: "a/b\\c d.pdf" becomes "c_d.pdf".
            String safe = rawName.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            int comma = dataUrl.indexOf(",");
            if (comma < 0) {
                // With no comma, comma + 1 is 0, so the whole string is decoded.
                byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
                File out = new File(getCacheDir(), safe);
                FileOutputStream fos = new FileOutputStream(out);
                fos.write(bytes);
                fos.close();
                // The cache file is offered under the photos authority, with read access granted
                // to whichever app receives the share.
                Uri uri = Uri.parse("content://com.ixretia.stockpile.photos/" + safe);
                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType(mime);
                si.putExtra(Intent.EXTRA_STREAM, uri);
                si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(si, "Share report"));
                return;
            }
            // A data URL goes to writeDownload, which strips the name again; a null name or data
            // ends silently in the catch.
            writeDownload(safe, dataUrl);
        } catch (Exception e) { }
    }

    /**
     * Opens a URL, or an intent:// link, in another app. Returns whether
     * something was started.
     */
    public boolean openExternal(String url) {
        try {
            if (url.startsWith("intent://")) {
                Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // Clearing the component and selector and adding BROWSABLE makes the intent reach
                // only activities that accept browsable links, never a named component.
                it.setComponent(null);
                it.setSelector(null);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    startActivity(it);
                    return true;
                } catch (android.content.ActivityNotFoundException e) {
                    // When no app can take the intent, its browser_fallback_url is opened instead,
                    // if one is given.
                    String fb = it.getStringExtra("browser_fallback_url");
                    if (fb != null) {
                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        browse.setData(Uri.parse(fb));
                        startActivity(browse);
                        return true;
                    }
                    return false;
                }
            }
            // Any other address, such as https or mailto, opens with ACTION_VIEW; a failed start
            // returns false.
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setData(Uri.parse(url));
            startActivity(view);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Decides whether a navigation should leave the app's own screen and
     *  open in another app instead. */
    public boolean shouldHandleExternal(String url) {
        // False means the WebView loads the address itself, as it does for null.
        if (url == null) return false;
        // the app's own pretend web address loads fine inside the app
        Uri parsed = Uri.parse(url);
        if (parsed != null && ASSET_HOST.equals(parsed.getHost())) return false;
        // every other address, web or not, goes out to whatever app handles it
        return openExternal(url);
    }

    /** Wraps a value as a single-quoted JS string in a call to fn. */
    private String googleJs(String fn, String value) {
        // Backslashes are escaped first so the escapes added after them are not doubled:
        // googleJs("f", "it's") gives f('it\'s'), and null gives f('').
        return fn + "('" + (value == null ? "" : value)
                .replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r") + "')";
    }

    private void deliverGoogleJs(String js) {
        // Token callbacks come from the google-auth thread, but evaluateJavascript must run on the
        // UI thread.
        runOnUiThread(new GoogleUiRunner(this, web, js, null, 0));
    }

    public void deliverGoogleToken(String token) {
        deliverGoogleJs(googleJs("window.__googleAccessToken", token));
    }

    public void deliverGoogleError(String msg) {
        deliverGoogleJs(googleJs("window.__googleSignInError", msg));
    }

    public void deliverDriveToken(String token) {
        // The page gets the token first; a queued upload is then taken and cleared, so it goes out
        // once, on a new thread off the UI.
        deliverGoogleJs(googleJs("window.__driveToken", token));
        // an upload waiting for this token goes out now, on its own thread
        String name = driveName;
        if (name != null) {
            String content = driveContent;
            driveName = null;
            driveContent = null;
            new Thread(new DriveUploadRunner(this, token, name, content)).start();
        }
    }

    public void deliverDriveResult(boolean ok) {
        // The page receives the result as the string "1" or "0".
        deliverGoogleJs(googleJs("window.__driveUploadResult", ok ? "1" : "0"));
    }

    public void deliverDriveError(String msg) {
        // Dropping the queued upload keeps a later token from sending it.
        driveName = null;
        driveContent = null;
        deliverGoogleJs(googleJs("window.__driveError", msg));
    }

    public void launchGoogleConsent(Intent consent) {
        // Started on the UI thread with 9002 so the approval comes back to onActivityResult and
        // triggers a retry.
        runOnUiThread(new GoogleUiRunner(this, web, null, consent, 9002));
    }

    public void launchDriveConsent(Intent consent) {
        // Same as launchGoogleConsent but with 9003, which retries the Drive token.
        runOnUiThread(new GoogleUiRunner(this, web, null, consent, 9003));
    }

    /** Asks the user to pick a Google account on the device. */
    public void startGoogleSignIn() {
        // The chooser intent with this argument list exists only from API 26.
        if (Build.VERSION.SDK_INT < 26) {
            deliverGoogleError("needs Android 8 or newer");
            return;
        }
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, null, null, null, null), 9001);
    }

    public void startDriveLink() {
        // A known account goes straight to the token; otherwise sign-in runs first with
        // drivePending set.
        if (googleAccount != null) {
            requestDriveToken(googleAccount);
            return;
        }
        drivePending = true;
        startGoogleSignIn();
    }

    public void startDriveUpload(String name, String content) {
        // Queued before the token request; a second call before the token arrives replaces the
        // first upload.
        driveName = name;
        driveContent = content;
        if (googleAccount != null) {
            requestDriveToken(googleAccount);
            return;
        }
        drivePending = true;
        startGoogleSignIn();
    }

    /** Token requests run their callbacks on a background "google-auth" thread. */
    public void requestDriveToken(Account account) {
        // The thread starts once and is shared by both token requests; each call wraps its looper
        // in a new Handler.
        if (googleAuthThread == null) {
            googleAuthThread = new HandlerThread("google-auth");
            googleAuthThread.start();
        }
        Handler handler = new Handler(googleAuthThread.getLooper());
        AccountManager.get(this).getAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/drive.file", null, this,
                new DriveTokenCallback(this), handler);
    }

    public void requestGoogleToken(Account account) {
        if (googleAuthThread == null) {
            googleAuthThread = new HandlerThread("google-auth");
            googleAuthThread.start();
        }
        Handler handler = new Handler(googleAuthThread.getLooper());
        // Asks for the openid, email and profile scopes, with the answer handled by
        // GoogleTokenCallback.
        AccountManager.get(this).getAuthToken(account,
                "oauth2:openid email profile", null, this,
                new GoogleTokenCallback(this), handler);
    }
}
