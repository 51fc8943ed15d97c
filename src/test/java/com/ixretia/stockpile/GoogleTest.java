/*
 * Jobs 8, 9 and 10: Google sign-in, linking Drive and uploading to it. Robolectric's
 * AccountManager holds the com.google account and its tokens; the upload goes to the Drive
 * stand-in under stubs/, reached through the hosts file and trust store set in the pom.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import drive.DriveUploadStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GoogleTest extends AppCase {
    /**
     * This is the key AccountManager stores the Drive token under: "oauth2:" followed by the
     * drive.file scope. hold and the revoked-token step both use this exact string, and the tests
     * expect the app to read tokens under the same key.
     */
    private static final String DRIVE = "oauth2:https://www.googleapis.com/auth/drive.file";
    /**
     * This is the one account every test adds. Its name is what answerChooser returns as the pick.
     */
    private final Account account = new Account("ann@example.com", "com.google");

    /** Adds the account with a token for scope, or none when token is null. */
    private void hold(String scope, String token) {
        // The account is added to Robolectric's AccountManager. A token is stored under scope only
        // when token is non-null, so hold(null, null) adds the bare account.
        shadowOf(AccountManager.get(activity)).addAccount(account);
        if (token != null) AccountManager.get(activity).setAuthToken(account, scope, token);
    }

    /** Answers the account chooser that sign-in opened, with the account or a cancel. */
    private void answerChooser(boolean pick) {
        // The chooser has to be the next activity started for result, with request code 9001. A
        // pick replies with the account name under KEY_ACCOUNT_NAME; a cancel replies with no
        // data.
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent,
                pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                pick ? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name) : null);
    }

    @Test
    public void signInDeliversTheToken() throws Exception {
        // Sign-in looks up the "openid email profile" key, and its token is delivered to the page
        // through __googleAccessToken.
        hold("oauth2:openid email profile", "id-token-1");
        call("googleSignIn");
        answerChooser(true);
        assertEquals("window.__googleAccessToken('id-token-1')",
                awaitJs("window.__googleAccessToken"));
    }

    @Test
    public void signInCancelledOrNeedingConsent() throws Exception {
        // No account is held yet, and cancelling the chooser answers 'cancelled'.
        call("googleSignIn");
        answerChooser(false);
        assertEquals("window.__googleSignInError('cancelled')", awaitJs("window.__googleSignInError"));

        // With a com.google authenticator registered and the account held without a token, the app
        // starts a second activity for result with code 9002. await polls for it because the token
        // lookup resolves off the main thread.
        shadowOf(AccountManager.get(activity)).addAuthenticator("com.google");
        hold(null, null);
        call("googleSignIn");
        answerChooser(true);
        assertEquals(9002, (int) await(() -> {
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null ? null : next.requestCode;
        }));
    }

    @Test
    public void driveLinkDeliversTheDriveTokenOrTheError() throws Exception {
        // The pick returns a name, but no Drive token is stored for it, so the page gets a
        // __driveError script. Its text is not checked.
        call("driveLink");
        answerChooser(true);
        awaitJs("window.__driveError");

        // With the token stored, driveLink answers __driveToken without the chooser being answered
        // again.
        hold(DRIVE, "drive-token-1");
        call("driveLink");
        assertEquals("window.__driveToken('drive-token-1')", awaitJs("window.__driveToken"));
    }

    @Test
    public void driveUploadReachesDriveWithTheToken() throws Exception {
        // The stub is built from the token it accepts, the directory it writes uploads into, and
        // the trust store and password taken from system properties.
        File kept = Files.createTempDirectory("drive").toFile();
        DriveUploadStub drive = new DriveUploadStub("drive-token-2", kept,
                new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        try {
            hold(DRIVE, "drive-token-2");
            // A successful upload answers '1' and leaves exactly one file, whose name ends in
            // "-stock.json" and which holds the JSON body unchanged.
            call("driveUpload", "stock.json", "{\"rice\":4}");
            answerChooser(true);
            assertEquals("window.__driveUploadResult('1')", awaitJs("window.__driveUploadResult"));
            File[] files = kept.listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().endsWith("-stock.json"));
            assertEquals("{\"rice\":4}",
                    new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

            // After the stored token becomes "revoked", the upload answers '0'. The awaitJs prefix
            // includes "('0" so that the earlier '1' script, still the last one evaluated, cannot
            // end the wait early.
            AccountManager.get(activity).setAuthToken(account, DRIVE, "revoked");
            call("driveUpload", "stock.json", "{}");
            assertEquals("window.__driveUploadResult('0')", awaitJs("window.__driveUploadResult('0"));
        } finally {
            // The stub is stopped even when an assertion fails, so it does not outlive the test.
            drive.stop();
        }
    }
}
