/*
 * Posted to the UI thread by MainActivity, so starting activities and calling the WebView happen
 * there. Each instance does one job: a non-null intent is started for a result with the given
 * code, otherwise the script runs in the WebView and its result is ignored.
 */
package com.ixretia.stockpile;

import android.content.Intent;
import android.webkit.WebView;

/** Runs on the UI thread: starts the given intent for a result, or else
 *  evaluates the given script in the WebView. */
final class GoogleUiRunner implements Runnable {
    private final MainActivity activity;
    private final WebView web;
    private final String js;
    private final Intent intent;
    private final int code;

    GoogleUiRunner(MainActivity activity, WebView web, String js, Intent intent, int code) {
        this.activity = activity;
        this.web = web;
        this.js = js;
        this.intent = intent;
        this.code = code;
    }

    @Override
    public void run() {
        // Callers pass either an intent or a script; when an intent is present it is used and js
        // is not run.
        if (intent != null) {
            activity.startActivityForResult(intent, code);
            return;
        }
        web.evaluateJavascript(js, null);
    }
}
