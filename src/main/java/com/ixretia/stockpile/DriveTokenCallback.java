/*
 * Receives the result of the drive.file token request on the google-auth thread. A token goes to
 * deliverDriveToken, which also sends any queued upload; a consent intent goes to
 * launchDriveConsent, whose approval comes back as 9003 and retries; having neither, or any
 * exception, ends in deliverDriveError, which drops the queued upload.
 */
package com.ixretia.stockpile;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

/** Receives the drive.file token: hands it on, or starts Google's
 *  consent screen when the account still has to grant access. */
public class DriveTokenCallback implements AccountManagerCallback<Bundle> {
    private final MainActivity activity;

    public DriveTokenCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // getResult throws when the request is cancelled or fails, which the catch turns into
            // a Drive error.
            Bundle result = future.getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                activity.deliverDriveToken(token);
                return;
            }
            // No token but an intent means the user must still approve access.
            Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
            if (consent != null) {
                activity.launchDriveConsent(consent);
            } else {
                activity.deliverDriveError("no token returned");
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // The exception's message is sent when there is one, else a fixed text.
            activity.deliverDriveError(msg != null ? msg : "drive sign-in failed");
        }
    }
}
