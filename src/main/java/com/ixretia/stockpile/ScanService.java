/*
 * Started by MainActivity while a scan runs. Every start command puts it in the foreground with an
 * ongoing notification; SCAN_PROGRESS updates that notification with the done and total extras,
 * and SCAN_DONE leaves the foreground, posts notification 8 saying the scan is done and stops.
 */
package com.ixretia.stockpile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Keeps the app in the foreground during a scan and tells the user when it ends. */
public class ScanService extends Service {
    private static final String CHANNEL = "scan";
    private static final int RUNNING_ID = 7;
    static final int DONE_ID = 8;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Scan", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        String text = "Scan running";
        if ("com.ixretia.stockpile.SCAN_PROGRESS".equals(action)) {
            text = "Scan running: " + intent.getIntExtra("done", 0) + " of "
                    + intent.getIntExtra("total", 0);
        }
        startForeground(RUNNING_ID, build(text, true));
        if ("com.ixretia.stockpile.SCAN_DONE".equals(action)) {
            stopForeground(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.notify(DONE_ID, build("Scan done", false));
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification build(String text, boolean ongoing) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return b.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Stockpile")
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
