/*
 * Forwards the back gesture, which MainActivity registers only on Android 13 and newer, to
 * handleBack so the page can step back first.
 */
package com.ixretia.stockpile;

import android.window.OnBackInvokedCallback;

/** Passes the Android 13+ back gesture on to MainActivity.handleBack. */
public class BackCallback implements OnBackInvokedCallback {
    private final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
