/*
 * The start: does the host's part under Robolectric, building MainActivity through create, start
 * and resume, and prints what its own WebViewClient serves for the entry page. Run by
 * `mvn -q test-compile exec:exec`; the default test run doesn't pick it up.
 */
package com.ixretia.stockpile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final String ENTRY = "https://stockpile.invalid/index.html";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().get();
        WebResourceResponse r = serve(activity, ENTRY);
        String page = new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        System.out.println("Stockpile is up: " + ENTRY + " -> " + r.getStatusCode() + " "
                + r.getMimeType() + ", title \"" + (title.find() ? title.group(1) : "") + "\"");
    }

    /** Asks the activity's own WebViewClient for url, as the WebView does when it loads it. */
    static WebResourceResponse serve(MainActivity activity, String url) {
        WebView web = AppCase.webView(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, AppCase.request(url));
    }
}
