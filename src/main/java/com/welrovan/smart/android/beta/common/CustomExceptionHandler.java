/*
 * Chains an uncaught-exception handler. Each crash is written as a text report when the crash
 * setting is on, then passed to whichever default handler existed when this one was built.
 * writeReport is shared with Crash for non-fatal reports, never throws, and returns null on
 * failure.
 */
package com.welrovan.smart.android.beta.common;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrovan.smart.android.beta.settings.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes a report of an uncaught exception into the crash folder (while crash reports are on),
 * then hands the exception on to the handler that was installed before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final File dir;
    private final String versionName;
    private final Thread.UncaughtExceptionHandler previous;

    public CustomExceptionHandler(Context context, String crashDirPath, String versionName) {
        // The application context is kept, so a handler built from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.dir = new File(crashDirPath);
        this.versionName = versionName;
        // Captured when the handler is built, so creating it before installing it as default keeps
        // the earlier handler in the chain.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            if (AppSettings.get(context).getCrash())
                writeReport(dir, "crash", versionName, "Thread: " + thread.getName(), e);
        } catch (Throwable ignored) {
            // A failing report must not hide the crash itself.
        }
        // The earlier handler still receives every crash, after the report attempt.
        if (previous != null) previous.uncaughtException(thread, e);
    }

    /** Writes kind_time.txt into dir; returns the file, or null when it could not be written. */
    static File writeReport(File dir, String kind, String versionName, String message, Throwable e) {
        long time = System.currentTimeMillis();
        // File names look like crash_<millis>.txt or nonfatal_<millis>.txt, one file per report.
        File file = new File(dir, kind + "_" + time + ".txt");
        try {
            // A failed mkdirs is not checked; the FileWriter then throws, and the catch returns
            // null.
            if (!dir.exists()) dir.mkdirs();
            try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
                out.println("Version: " + versionName);
                out.println("Time: " + time);
                out.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
                out.println(message);
                if (e != null) e.printStackTrace(out);
            }
            return file;
        } catch (Exception ex) {
            Log.w("Crash", "Report not written", ex);
            return null;
        }
    }
}
