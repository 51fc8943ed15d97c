/*
 * Job 7: the background scan, from the bridge calls through ScanService's notifications.
 */
package com.ixretia.stockpile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

public class ScanTest extends AppCase {
    private Intent nextServiceStart() {
        // Each bridge call that starts ScanService queues an intent. This takes the next one and
        // checks that its component is ScanService.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ScanService.class.getName(), start.getComponent().getClassName());
        return start;
    }

    @Test
    public void scanEndingInTheBackgroundPostsDoneAndStops() throws Exception {
        // Starting a scan keeps the screen on and starts ScanService. The service is then built
        // and run by hand with that intent, since the start is only recorded.
        call("setScanning", true);
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        ServiceController<ScanService> service =
                Robolectric.buildService(ScanService.class, nextServiceStart()).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertNotNull(shadow.getLastForegroundNotification());

        // Progress arrives as another start intent, and the service shows it as "3 of 10" in the
        // foreground notification.
        call("setScanProgress", 3, 10);
        service.withIntent(nextServiceStart()).startCommand(0, 2);
        assertTrue(shadow.getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().contains("3 of 10"));

        // Pausing first puts the activity in the background. Ending the scan then sends SCAN_DONE
        // rather than stopping the service.
        controller.pause();
        call("setScanning", false);
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        Intent done = nextServiceStart();
        assertEquals("com.ixretia.stockpile.SCAN_DONE", done.getAction());
        // The SCAN_DONE command leaves the foreground and stops the service. It also posts
        // notification 8, which opens MainActivity when tapped.
        service.withIntent(done).startCommand(0, 3);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(nm).getNotification(8);
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // Resuming the activity removes notification 8.
        controller.resume();
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test
    public void scanEndingInFrontJustStopsTheService() throws Exception {
        call("setScanning", true);
        nextServiceStart();
        // Ending the scan while the activity is in front stops the service and sends no further
        // start intent.
        call("setScanning", false);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(ScanService.class.getName(), stopped.getComponent().getClassName());
    }
}
