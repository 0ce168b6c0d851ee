/*
 * Installs itself as the process-wide uncaught exception handler. On a crash it offers the stack
 * trace for sharing as plain text through a chooser, then passes the exception on to the handler
 * that was installed before it.
 */
package com.cybevel.ipcamera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;


    public CrashReportHandler(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installing when the current default is already a CrashReportHandler, so repeated
        // construction does not chain handlers; defaultHandler then points at that existing
        // instance.
        if (!(defaultHandler instanceof CrashReportHandler))
            Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String title = "";
        String message = "";
        PendingIntent sender = null;
        try {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            message = result.toString();
            printWriter.close();

            title = context.getResources().getString(R.string.app_name);
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + " " + version + " crash log");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

            int flags = 0;
            Intent chooserIntent = Intent.createChooser(sendIntent, "Email " + title + " crash log via:");
            sender = PendingIntent.getActivity(context, 0, chooserIntent, flags);
            /* Send the PendingIntent */
            sender.send();

        } catch (Exception ex) {
            // A failure while building or sending the share intent is only printed, so the
            // original exception still reaches defaultHandler.
            ex.printStackTrace();
        }
        // Runs after every share attempt, so the previous handler still sees each uncaught
        // exception.
        defaultHandler.uncaughtException(t, e);
    }


}
