/*
 * What the tests share: MainActivity launched as the host launches it, the bridge object it
 * registers as StockpileAndroid, called as the page calls it, and waits for replies that arrive
 * from the app's own background threads.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView web;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        web = webView(activity);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /** Calls a StockpileAndroid method as the page does, then runs what it posted. */
    protected Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("StockpileAndroid");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Runs the main looper until what is non-null, for replies from the app's own threads. */
    protected static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** The next script the app evaluates in the page that starts with prefix. */
    protected String awaitJs(String prefix) throws InterruptedException {
        return await(() -> {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            return js != null && js.startsWith(prefix) ? js : null;
        });
    }

    /** Lets another app's activity, named pkg, take intent. */
    protected void installActivityFor(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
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
