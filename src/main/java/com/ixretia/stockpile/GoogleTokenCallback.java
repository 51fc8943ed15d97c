/*
 * Receives the result of the sign-in token request on the google-auth thread. A token goes to the
 * page through deliverGoogleToken; a consent intent goes to launchGoogleConsent, whose approval
 * comes back as 9002 and retries; having neither, or any exception, reaches the page through
 * deliverGoogleError.
 */
package com.ixretia.stockpile;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

/** Receives the sign-in token: hands it on, or starts Google's consent
 *  screen when the account still has to grant access. */
public class GoogleTokenCallback implements AccountManagerCallback<Bundle> {
    private final MainActivity activity;

    public GoogleTokenCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // getResult throws when the request is cancelled or fails, which the catch reports.
            Bundle result = future.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                activity.deliverGoogleToken(token);
                return;
            }
            // No token but an intent means the user must still approve access.
            Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
            if (consent != null) {
                activity.launchGoogleConsent(consent);
            } else {
                activity.deliverGoogleError("no token returned");
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // The exception's message is sent when there is one, else a fixed text.
            activity.deliverGoogleError(msg != null ? msg : "sign-in failed");
        }
    }
}
