/*
 * Keeps log items as JSON files in a private app directory, one file per item named by its id.
 * Every add, delete and read goes through performAction, which runs a
 * HandleLogsVaultActionAsyncTask on AsyncTask.SERIAL_EXECUTOR, so these jobs run one at a time in
 * the order submitted. A read parses every file into LogItem objects and hands the list to a
 * LogItemsListener on the main thread.
 */
package com.elderex.log;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.elderex.log.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class LogsVault {
    public static final String TAG = LogsVault.class.getCanonicalName();

    private static final String LOG_DIRECTORY_NAME = "elderex_logs";

    /**
     * Bundle keys per action: ARGUMENT_LOG_ITEM_OBJECT for delete, ARGUMENT_NEW_LOG_ITEM for add
     * and ARGUMENT_LOGS_DELIVERER for get.
     */
    static final String ARGUMENT_LOG_ITEM_OBJECT = "argument_log_item_object";
    static final String ARGUMENT_NEW_LOG_ITEM = "argument_new_log_item";
    static final String ARGUMENT_LOGS_DELIVERER = "argument_logs_deliverer";

    static final String ACTION_ADD_LOG = "action_add_log";
    static final String ACTION_DELETE_LOG = "action_delete_log";
    static final String ACTION_GET_LOGS = "action_get_logs";

    /**
     * Parcelable only so a listener fits into a Bundle. The Bundle stays in this process, so the
     * listener is never written to a parcel.
     */
    interface LogItemsListener extends Parcelable {
        void logItemsReceived(List<LogItem> logs);
    }

    /**
     * An action other than the three constants does nothing, and the Bundle must hold the key that
     * action reads.
     */
    static synchronized void performAction(Context context, String action, Bundle arguments) {
        new HandleLogsVaultActionAsyncTask(context, action).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, arguments);
    }

    /**
     * This method parses all log json files and returns a ArrayList of LogItem objects
     *
     * @return an array list containing all log items stored in json files
     */
    private static List<LogItem> getLogs(Context context) {
        ArrayList<LogItem> logs = new ArrayList<LogItem>();

        // getDir creates the directory if it does not exist yet.
        File mydir = context.getDir(LOG_DIRECTORY_NAME, Context.MODE_PRIVATE);
        File lister = mydir.getAbsoluteFile();

        for (File file : lister.listFiles()) {
            // Files without a .json name are deleted. A .json file that fails to read or lacks any
            // of the fields tags, content, url or id is deleted too, so one bad file cannot stall
            // every later pass.
            if (!file.isDirectory()) {
                if (file.getName().endsWith(".json")) {
                    try {
                        InputStream is = FileUtil.getInputStreamFromFile(context, file.getName(), LOG_DIRECTORY_NAME);
                        String data = FileUtil.inputStreamToString(is);

                        JSONObject logItemJson = new JSONObject(data);

                        List<String> tags = new ArrayList<>();
                        for (int i = 0; i < logItemJson.getJSONArray("tags").length(); i++) {
                            tags.add(logItemJson.getJSONArray("tags").getString(i));
                        }

                        LogItem logItem = new LogItem(logItemJson.getString("content"), logItemJson.getString("url"));
                        // Delete later uses this id as the file name, so it must match the name
                        // the file was written under.
                        logItem.setId(logItemJson.getString("id"));
                        logItem.setTags(tags);

                        logs.add(logItem);
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Log file " + file.getName() + " corrupted. Deleting file.");
                        e.printStackTrace();
                        FileUtil.deleteFile(context, file.getName(), LOG_DIRECTORY_NAME);
                    }
                } else {
                    FileUtil.deleteFile(context, file.getName(), LOG_DIRECTORY_NAME);
                }
            }
        }

        return logs;
    }

    private static class HandleLogsVaultActionAsyncTask extends AsyncTask<Bundle, Void, Void> {
        private String action;
        private Context context;

        HandleLogsVaultActionAsyncTask(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        protected Void doInBackground(Bundle... params) {
            Bundle arguments = params[0];

            switch (action) {
                case ACTION_ADD_LOG:
                    final LogItem logItemToAdd = arguments.getParcelable(ARGUMENT_NEW_LOG_ITEM);
                    // The id becomes the file name. It is a random UUID plus ".json", so a new log
                    // never takes the name of a stored one.
                    logItemToAdd.setId(UUID.randomUUID() + ".json");
                    // The written text is what getLogs parses back, so LogItem.toString must give
                    // JSON with the tags, content, url and id fields.
                    FileUtil.writeDataStringStreamToFile(context, logItemToAdd.toString(), logItemToAdd.getId(), LOG_DIRECTORY_NAME);
                    break;
                case ACTION_DELETE_LOG:
                    final LogItem logItemToDelete = arguments.getParcelable(ARGUMENT_LOG_ITEM_OBJECT);
                    FileUtil.deleteFile(context, logItemToDelete.getId(), LOG_DIRECTORY_NAME);
                    break;
                case ACTION_GET_LOGS:
                    final LogItemsListener logsDeliverer = arguments.getParcelable(ARGUMENT_LOGS_DELIVERER);
                    // Without a listener there is nowhere to deliver, so the directory is not even
                    // read.
                    if (logsDeliverer != null) {
                        final List<LogItem> logs = LogsVault.getLogs(context);
                        // The result is posted to the main looper so listener code, which touches
                        // service state and creates Handlers, runs on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                logsDeliverer.logItemsReceived(logs);
                            }
                        });
                    }
                    break;
            }
            return null;
        }
    }
}
