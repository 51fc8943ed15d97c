/*
 * Installed by MainActivity.onCreate as the default uncaught-exception handler. It builds a
 * plain-text report with a fixed header, the time, the failing thread's name and each exception in
 * the cause chain with its stack, and overwrites any earlier report file. Whatever default handler
 * existed when it was built is called after the write, so normal crash handling still runs.
 */
package com.ixretia.stockpile;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/** Writes a full uncaught-exception stack to
 *  {@code getFilesDir()/crash-report.txt}, then defers to the prev handler.
 *  The page reads it back through {@code StockpileAndroid.getCrashReport}. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final MainActivity activity;
    private final Thread.UncaughtExceptionHandler prev;

    public CrashHandler(MainActivity activity) {
        this.activity = activity;
        // Read in the constructor, before MainActivity installs this handler, so it holds the
        // earlier handler and not this one.
        prev = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Stockpile crash report\n");
            sb.append("App version: 1.5\n");
            sb.append("Time: ").append(new Date().toString());
            sb.append("\nThread: ").append(thread.getName()).append("\n");
            // the exception and each of its causes, with their stack traces
            for (Throwable t = e; t != null; t = t.getCause()) {
                sb.append(t.getClass().getName()).append(": ");
                String msg = t.getMessage();
                if (msg != null) sb.append(msg);
                sb.append("\n");
                for (StackTraceElement el : t.getStackTrace()) {
                    sb.append("    at ").append(el.toString()).append("\n");
                }
            }
            File f = new File(activity.getFilesDir(), "crash-report.txt");
            FileWriter w = new FileWriter(f);
            w.write(sb.toString());
            w.flush();
            w.close();
        } catch (Throwable t) {}
        try {
            if (prev != null) prev.uncaughtException(thread, e);
        } catch (Throwable t) {}
    }
}
