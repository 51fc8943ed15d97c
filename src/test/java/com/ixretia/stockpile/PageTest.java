/*
 * Jobs 1, 11, 12, 13 and 14: the page served from assets, the crash report, dark mode, Back and
 * links that leave the app.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class PageTest extends AppCase {
    @Test
    public void entryPageIsServedFromAssets() throws Exception {
        // Launch must have loaded StartApp.ENTRY. serve is then called directly with that URL to
        // read the bytes the WebView would receive.
        assertEquals(StartApp.ENTRY, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = StartApp.serve(activity, StartApp.ENTRY);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>Stockpile</title>"));
        // An unknown asset and a path that climbs out of www/ with ".." both get a 404 carrying an
        // empty stream, not a null body. That is why read returns -1 at once.
        for (String bad : new String[] {"https://stockpile.invalid/nothing.js",
                "https://stockpile.invalid/www/../index.html"}) {
            WebResourceResponse missing = StartApp.serve(activity, bad);
            assertEquals(404, missing.getStatusCode());
            assertEquals(-1, missing.getData().read());
        }
        // For a URL on another host, serve answers null rather than a response.
        assertNull(StartApp.serve(activity, "https://example.com/index.html"));
    }

    @Test
    public void crashReportIsWrittenReadAndCleared() throws Exception {
        // Before any crash the bridge returns null, not an empty string.
        assertNull(call("getCrashReport"));
        // Invoking the installed default handler directly, with a named thread and a chained
        // exception, writes the report. Both the outer exception and its cause must then appear in
        // the text.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("scanner"),
                new IllegalStateException("outer", new IOException("disk gone")));
        String report = (String) call("getCrashReport");
        // The report opens with a fixed header line and the version 1.5, and later names the
        // thread the exception came from.
        assertTrue(report.startsWith("Stockpile crash report\nApp version: 1.5\n"));
        assertTrue(report.contains("Thread: scanner\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: outer\n"));
        assertTrue(report.contains("java.io.IOException: disk gone\n"));
        call("clearCrashReport");
        assertNull(call("getCrashReport"));
    }

    @Test
    public void lightByDefault() throws Exception {
        // With the default configuration, which is not night mode, isSystemDark answers false.
        assertEquals(false, call("isSystemDark"));
    }

    @Test
    @Config(qualifiers = "night")
    public void darkFollowsNightMode() throws Exception {
        assertEquals(true, call("isSystemDark"));
    }

    @Test
    public void backAsksThePageWhileItHasTakenBack() throws Exception {
        // Once the page has taken Back, onBackPressed evaluates __ipGoBack and acts on its result.
        // "1" means the page handled it and the activity stays; "0" means it did not, and the
        // activity finishes.
        call("setNavState", true);
        activity.onBackPressed();
        assertEquals("window.__ipGoBack && window.__ipGoBack()",
                shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesAtOnceWhenThePageHasNotTakenIt() throws Exception {
        // With the nav state false, Back finishes the activity at once, without asking the page.
        call("setNavState", false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOffTheAppOpenElsewhere() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The entry URL stays in the WebView: the call returns false and starts nothing. A URL on
        // another host returns true and is handed to ACTION_VIEW with the same data.
        assertFalse(client.shouldOverrideUrlLoading(web, request(StartApp.ENTRY)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
    }

    @Test
    public void intentLinkThatNothingTakesOpensItsFallback() {
        Uri fallback = Uri.parse("https://example.com/get-app");
        // Only the fallback URL has a handler. checkActivities(true) makes starting an
        // unresolvable intent throw, so the zxing target of the intent: URL cannot open. The app
        // then opens S.browser_fallback_url, with its percent escapes decoded.
        installActivityFor(new Intent(Intent.ACTION_VIEW).setData(fallback), "com.example.browser");
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(
                "intent://scan/#Intent;scheme=zxing;package=com.example.none;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget-app;end")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fallback, view.getData());
    }
}
