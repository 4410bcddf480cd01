/*
 * Static helpers that turn each request into an explicit Intent for LogsService, tagged with one
 * of its action constants, and hand it to startService. The work itself happens in the service's
 * onStartCommand. The service is created by whichever call comes first.
 */
package com.elderex.log;

import android.content.Context;
import android.content.Intent;

/**
 * LogsManager class presents a collection of static methods for starting the LogsService, adding a new log item to the vault
 * and immediate posting of the log item.
 *
 */
public class LogsManager {
    public static void start(Context context, long postIntervalMinutes) {
        Intent startIntent = new Intent(context,LogsService.class);
        startIntent.setAction(LogsService.ACTION_START_SERVICE);
        startIntent.putExtra(LogsService.PREF_INTERVAL_MINUTES, postIntervalMinutes);
        context.startService(startIntent);
    }

    public static void start(Context context) {
        // Zero keeps the interval already saved by the service, because the service only adopts
        // values above zero.
        start(context,0);
    }

    public static void stop(Context context) {
        Intent startIntent = new Intent(context,LogsService.class);
        startIntent.setAction(LogsService.ACTION_STOP_SERVICE);
        context.startService(startIntent);
    }

    public static void addLog(Context context, LogItem logItem) {
        Intent startIntent = new Intent(context,LogsService.class);
        startIntent.setAction(LogsService.ACTION_ADD_LOG);
        startIntent.putExtra("logItem", logItem);
        context.startService(startIntent);
    }

    public static void post(Context context, LogItem logItem) {
        // Unlike addLog, the item is sent at once and reaches the vault only if sending fails.
        Intent startIntent = new Intent(context,LogsService.class);
        startIntent.setAction(LogsService.ACTION_POST_LOG);
        startIntent.putExtra("logItem", logItem);
        context.startService(startIntent);
    }
}
