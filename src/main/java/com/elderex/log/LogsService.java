/*
 * Runs a repeating posting loop for stored logs and takes commands through onStartCommand, where
 * reloadConfig always runs before the action picks a branch. The loop lives on a Handler: start()
 * posts postLogsRunnable, which asks Postman for one pass. The result listener then posts the
 * runnable again after postIntervalMinutes, or stops the service once the vault is empty. The
 * interval is kept in SharedPreferences so it survives restarts. Removing the task sends a restart
 * command unless an empty vault has cleared shouldAutoRestartService.
 */
package com.elderex.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class LogsService extends Service {

    public static final String TAG = LogsService.class.getCanonicalName();

    public static final String ACTION_START_SERVICE = "com.elderex.log.LogsService.ACTION_START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.elderex.log.LogsServiceACTION_STOP_SERVICE";
    public static final String ACTION_ADD_LOG = "com.elderex.log.LogsService.ACTION_ADD_LOG";
    public static final String ACTION_POST_LOG = "com.elderex.log.LogsService.ACTION_POST_LOG";
    /**
     * Broadcast for each log dropped by a pass for a reason other than lost network. It carries
     * the item under "log_item" and the error texts under "error_message" and "error_cause".
     */
    public static final String ACTION_PROBLEMATIC_LOG = "com.elderex.log.LogsService.ACTION_PROBLEMATIC_LOG";
    /**
     * Sent only by onTaskRemoved. The handler reads the vault first and restarts the loop only if
     * logs remain.
     */
    public static final String ACTION_RESTART_SERVICE = "com.elderex.log.LogsService.ACTION_RESTART_SERVICE";

    public static final String PREF_FILE_NAME = "ELDEREX_LOGS_SERVICE_PREFS";
    public static final String PREF_INTERVAL_MINUTES = "interval_minutes";

    public static final int DEFAULT_POST_INTERVAL_MINUTES = 30;

    private SharedPreferences mSharedPref;
    /**
     * Set to false whenever the vault is found empty, so removing the task then schedules no
     * restart. The restart branch sets it back when logs are found.
     */
    private boolean shouldAutoRestartService = true;

    @Override
    public void onDestroy() {
        // Cancelling pending runs here keeps a queued pass from starting after the service is
        // destroyed.
        stop();
        super.onDestroy();
    }

    private Runnable postLogsRunnable = new Runnable() {
        @Override
        public void run() {
            Postman.postLogs(getApplicationContext(), postLogsResultListener);
        }
    };

    private long postIntervalMinutes = DEFAULT_POST_INTERVAL_MINUTES;

    /**
     * Null means the loop is stopped. It is created in start() with no Looper argument, so it
     * binds to the calling thread, which is the main thread for both commands and vault results.
     */
    private Handler postLogsHandler;

    /**
     * Each outcome either schedules the next pass or stops the service. Any new branch must do one
     * of the two, or posting stops while the service stays alive. Once stop() has run, the handler
     * is null and a pass that ends afterwards schedules nothing.
     */
    private Postman.PostAllLogsEventListener postLogsResultListener = new Postman.PostAllLogsEventListener() {
        @Override
        public void success() {
            Log.i(TAG, "Processing of the log files finished. Next processing in: " + postIntervalMinutes + " min.");
            if (postLogsHandler != null) {
                // The product is computed as a long because postIntervalMinutes is one; 15 minutes
                // gives 900,000 ms.
                postLogsHandler.postDelayed(postLogsRunnable, postIntervalMinutes * 60 * 1000);
            }
        }

        @Override
        public void onProblematicLog(LogItem log, Error problem) {
            Intent problematicLogIntent = new Intent();
            problematicLogIntent.setAction(LogsService.ACTION_PROBLEMATIC_LOG);
            problematicLogIntent.putExtra("log_item", log);
            problematicLogIntent.putExtra("error_message", problem.getMessage());
            problematicLogIntent.putExtra("error_cause", problem.getCause().getMessage());

            sendBroadcast(problematicLogIntent);
        }

        @Override
        public void error(Error error) {
            // Only ERROR_NO_LOGS ends the loop and turns off auto restart. Every other error,
            // including lost network and an overlapping pass, retries after the interval.
            if (error.getMessage().equals(Postman.ERROR_NO_LOGS)) {
                Log.i(TAG, error.getMessage());
                shouldAutoRestartService = false;
                stopSelf();
            } else {
                Log.e(TAG, error.getMessage());
                if (postLogsHandler != null) {
                    postLogsHandler.postDelayed(postLogsRunnable, postIntervalMinutes * 60 * 1000);
                }
            }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Because this runs before the switch, any command, even an add, starts a posting pass
        // whenever no loop is running. The interval is also always reread from preferences first.
        reloadConfig();

        if (intent != null) {
            String action = intent.getAction();
            Log.i(TAG, "LogsService received action: " + action);

            switch (action) {
                case ACTION_START_SERVICE:
                    initServiceFromIntent(intent);
                    break;
                case ACTION_STOP_SERVICE:
                    stopSelf();
                    break;
                case ACTION_ADD_LOG: {
                    LogItem logItem = intent.getParcelableExtra("logItem");
                    Bundle actionArguments = new Bundle();
                    actionArguments.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItem);
                    LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_ADD_LOG, actionArguments);
                    break;
                }
                case ACTION_POST_LOG: {
                    final LogItem logItem = intent.getParcelableExtra("logItem");
                    Postman.postLog(getApplicationContext(), logItem, new Postman.PostLogResultListener() {
                        @Override
                        public void success(LogItem log) {
                            // do nothing. we add the logs ONLY in case of error
                        }

                        @Override
                        public void error(LogItem log, Error error) {
                            Bundle actionArguments = new Bundle();
                            actionArguments.putParcelable(LogsVault.ARGUMENT_NEW_LOG_ITEM, logItem);
                            LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_ADD_LOG, actionArguments);
                        }
                    });
                    break;
                }
                case ACTION_RESTART_SERVICE:
                    Bundle actionArguments = new Bundle();
                    // The Bundle is handed to the vault task inside this process without being
                    // parcelled. The same listener object comes back out, so the empty
                    // writeToParcel is never used on this path.
                    actionArguments.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, new LogsVault.LogItemsListener() {
                        @Override
                        public void logItemsReceived(List<LogItem> logItems) {
                            if (logItems != null && logItems.size() > 0){
                                shouldAutoRestartService = true;
                                initServiceFromIntent(intent);
                            } else {
                                Log.i(TAG, "No logs left in the vault. Service shutting down ");
                                shouldAutoRestartService = false;
                                stopSelf();
                            }
                        }

                        @Override
                        public int describeContents() {
                            return 0;
                        }

                        @Override
                        public void writeToParcel(Parcel dest, int flags) {

                        }
                    });

                    LogsVault.performAction(getApplicationContext(), LogsVault.ACTION_GET_LOGS, actionArguments);
                    break;
            }
        }

        // After a kill the system may recreate the service and call this with a null intent. The
        // null check skips the switch, while reloadConfig still restarts the loop.
        return START_STICKY;
    }

    /**
     * Example: with 10 saved, an extra of 0 keeps 10, an extra of 15 makes it 15, and a missing
     * extra yields the default 30. The result is saved, and start() cancels any pending run and
     * posts a new pass at once.
     */
    private void initServiceFromIntent(Intent intent) {
        long interval = intent.getLongExtra(PREF_INTERVAL_MINUTES,DEFAULT_POST_INTERVAL_MINUTES);
        if (interval > 0){
            postIntervalMinutes = interval;
        }

        setPreferenceLong(PREF_INTERVAL_MINUTES, postIntervalMinutes);
        start();
    }

    private void reloadConfig() {
        if (mSharedPref == null) {
            mSharedPref = getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        }

        postIntervalMinutes = getPreferenceLong(PREF_INTERVAL_MINUTES, DEFAULT_POST_INTERVAL_MINUTES);

        if (postLogsHandler == null) {
            start();
        }
    }

    private void setPreferenceString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getPreferenceString(String key, String defaultValue) {
        return mSharedPref.getString(key, defaultValue);
    }

    private void setPreferenceLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private long getPreferenceLong(String key, long defaultValue) {
        return mSharedPref.getLong(key, defaultValue);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The restart command is sent right away and again by a one-shot alarm five seconds later.
        // Each copy goes through the restart branch of onStartCommand.
        if (shouldAutoRestartService) {
            //Restarting the service if it is removed.

            if (mSharedPref == null) {
                mSharedPref = getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            }

            Log.i(TAG, "LogsVault is probably not empty. Restarting the service");

            Intent restartServiceIntent = new Intent(getApplicationContext(), LogsService.class);
            restartServiceIntent.setAction(LogsService.ACTION_RESTART_SERVICE);
            restartServiceIntent.putExtra(PREF_INTERVAL_MINUTES, getPreferenceLong(PREF_INTERVAL_MINUTES, DEFAULT_POST_INTERVAL_MINUTES));

            restartServiceIntent.setPackage(getPackageName());
            startService(restartServiceIntent);

            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
            // gets the alarm on its next wake.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Posting without a delay makes every start run a pass immediately. The earlier stop() keeps
     * only one handler chain alive.
     */
    private void start() {
        stop();

        if (postLogsHandler != null) {
            postLogsHandler.removeCallbacksAndMessages(null);
        }

        postLogsHandler = new Handler();
        postLogsHandler.post(postLogsRunnable);
    }

    private void stop() {
        if (postLogsHandler != null) {
            postLogsHandler.removeCallbacksAndMessages(null);
        }
        postLogsHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public LogsService getService() {
            return LogsService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
}
