/*
 * The start: does the host's part under Robolectric, building MainActivity through create, start
 * and resume, and prints what its own WebViewClient serves for the entry page. Run by
 * `mvn -q test-compile exec:exec`; the default test run doesn't pick it up.
 */
package com.ixretia.stockpile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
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
        WebView web = webView(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
