/*
 * Sends log items as JSON POST requests through Volley. postLog sends one item on its own.
 * postLogs runs a batch pass: it reads every log from LogsVault and builds one UploadLogTask per
 * log in the shared uploadLogTaskList. It then runs them strictly one after another, removing each
 * finished task from the head before the next starts. postingInProgress lets only one batch run at
 * a time, and request outcomes are posted to the main thread before any listener runs, so the list
 * and flag are updated there.
 */
package com.elderex.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Postman {
    /**
     * Posting class is used to transmit log data to the external servers.
     * Log data file consists of request payload and destination url.
     * Content type is set to 'application/json'
     * <p/>
     * A successful response marks the log item as processed. Log item will be deleted on such a response.
     */

    static final String ERROR_NO_LOGS = "No logs to post";
    /**
     * Listeners tell errors apart by comparing getMessage() with these constants, so each Error
     * must carry the constant text unchanged.
     */
    static final String ERROR_ALREADY_RUNNING = "Logs posting task is already running";
    static final String ERROR_NO_NETEWORK_CONNECTION = "No network connection. Task cancelled and to be rescheduled.";
    static final String ERROR_NO_RESPONSE = "Invalid URL or host does not respond at this moment";
    static final String ERROR_BAD_RESPONSE = "Bad request";
    public static final String TAG = Postman.class.getCanonicalName();

    /**
     * Cleared only when a batch ends: no logs, all tasks done, or lost network.
     */
    private static boolean postingInProgress = false;

    /**
     * Created on first use and then shared by every upload, whichever context later callers pass.
     */
    private static RequestQueue postQueue;
    /**
     * Tasks of the current batch in order; the head is the one running.
     */
    private static ArrayList<UploadLogTask> uploadLogTaskList = new ArrayList<UploadLogTask>();

    static synchronized void postLog(Context context, LogItem log, PostLogResultListener mPostLogResultListener) {
       // Runs outside the batch list and leaves postingInProgress alone, so it can overlap a
       // batch. execute() uses AsyncTask's default serial executor, the same one LogsVault uses.
       new UploadLogTask(context, log, mPostLogResultListener).execute();
    }

    static synchronized void postLogs(final Context context, final PostAllLogsEventListener postAllLogsEventListener) {
        if (!postingInProgress) {
            postingInProgress = true;

            LogsVault.LogItemsListener logItemsListener = new LogsVault.LogItemsListener() {
                @Override
                public void logItemsReceived(List<LogItem> logs) {

                    // LogsService treats ERROR_NO_LOGS as the signal to stop itself.
                    if (logs == null || logs.size() == 0) {
                        postAllLogsEventListener.error(new Error(ERROR_NO_LOGS));
                        postingInProgress = false;
                    } else {
                        Log.i(TAG, "Starting processing " + logs.size() + " logs ...");

                        // All tasks are built first and only the head is executed; each outcome
                        // removes the head and starts the next. Example with logs A, B, C: A
                        // succeeds, the list becomes [B, C] and B runs. After C the list is empty
                        // and success() is reported once.
                        for (LogItem log : logs) {
                             uploadLogTaskList.add(new UploadLogTask(context, log, new PostLogResultListener() {
                                 @Override
                                 public void success(LogItem postedLog) {
                                     // removeLog must run first so the finished task leaves the
                                     // head before processLogs looks at the list.
                                     removeLog(postedLog);
                                     processLogs();
                                 }

                                 private void processLogs() {
                                     if (uploadLogTaskList.size() > 0) {
                                         postNextLog();
                                     } else if (uploadLogTaskList.size() == 0) {
                                         postAllLogsEventListener.success();
                                         postingInProgress = false;
                                     }
                                 }

                                 private void removeLog(final LogItem log) {
                                     // The vault delete is queued from a new thread, while the
                                     // head is removed at once on this thread. remove(0) is right
                                     // only because the finished task is always the head.
                                     new Thread(new Runnable() {
                                         @Override
                                         public void run() {
                                             Bundle actionArguments = new Bundle();
                                             actionArguments.putParcelable(LogsVault.ARGUMENT_LOG_ITEM_OBJECT, log);
                                             LogsVault.performAction(context, LogsVault.ACTION_DELETE_LOG, actionArguments);

                                         }
                                     }).start();

                                     uploadLogTaskList.remove(0);
                                 }

                                 @Override
                                 public void error(LogItem logitem, Error error) {
                                     /*
                                     If we do not have an active Internet connection, there is no point in posting anything else.
                                     We will clear the log items and try again later.
                                      */
                                     if (error.getMessage().equals(ERROR_NO_NETEWORK_CONNECTION)) {
                                         uploadLogTaskList.clear();
                                         postAllLogsEventListener.error(new Error(ERROR_NO_NETEWORK_CONNECTION));
                                         postingInProgress = false;
                                     } else {
                                         // Any other failure still deletes the log, so it is not
                                         // retried. The service broadcasts it as problematic and
                                         // the batch moves on.
                                         removeLog(logitem);
                                         postAllLogsEventListener.onProblematicLog(logitem, error);
                                         processLogs();
                                     }
                                 }
                             }));
                        }

                        postNextLog();
                    }
                }

                // Each AsyncTask can be executed only once, and each task is executed only when it
                // reaches the head.
                private void postNextLog() {
                    if (uploadLogTaskList.size() > 0) {
                        uploadLogTaskList.get(0).execute();
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            };

            Bundle actionArguments = new Bundle();
            actionArguments.putParcelable(LogsVault.ARGUMENT_LOGS_DELIVERER, logItemsListener);

            LogsVault.performAction(context, LogsVault.ACTION_GET_LOGS, actionArguments);
        } else {
            // Reported synchronously to the caller. LogsService answers it with a normal retry
            // after its interval.
            postAllLogsEventListener.error(new Error(ERROR_ALREADY_RUNNING));
        }
    }

    /**
     * doInBackground only builds the request and queues it. The reply arrives later through the
     * Volley listeners, which forward to postLogResultListener on the main thread.
     */
    private static class UploadLogTask extends AsyncTask<LogItem, Void, Void> {
        private LogItem log;
        private Context context;
        private PostLogResultListener postLogResultListener;
        private Response.Listener<JSONObject> listener;
        private Response.ErrorListener errorListener;

        public UploadLogTask(Context context, LogItem log, PostLogResultListener postLogResultListener) {
            this.context = context;
            this.log = log;
            this.postLogResultListener = postLogResultListener;
        }

        @Override
        protected Void doInBackground(LogItem... params) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            postLogResultListener.success(log);
                        }
                    });
                }
            };

            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            error.printStackTrace();

                            // With no answer while the device has no connected network, or with
                            // this exact cause text, the failure is a network error.
                            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            // Example: no HTTP response and no connected active network count as
                            // offline and give ERROR_NO_NETEWORK_CONNECTION, which stops the
                            // batch.
                            boolean offline = error.networkResponse == null && (activeNetwork == null || !activeNetwork.isConnected());
                            if (offline || (error.getCause() != null && "Network is unreachable".equals(error.getCause().getMessage()))) {
                                postLogResultListener.error(log, new Error(ERROR_NO_NETEWORK_CONNECTION));
                            } else if (error.networkResponse == null) {
                                String causeString = "Network response is null";
                                if (error.getCause() != null) {
                                    causeString = error.getCause().getMessage();
                                }
                                postLogResultListener.error(log, new Error(ERROR_NO_RESPONSE, new Throwable(causeString)));

                            } else {
                                // With a response, the status goes into the cause, for example
                                // "Error code: 400. " followed by the Volley message.
                                postLogResultListener.error(log, new Error(ERROR_BAD_RESPONSE, new Throwable("Error code: " + error.networkResponse.statusCode + ". " + error.getMessage())));
                            }
                        }
                    });
                }
            };


            JSONObject jsonRequest = null;
            try {
                // The stored content becomes the request body as is, so it must be a JSON object.
                jsonRequest = new JSONObject(log.getContent());
            } catch (final JSONException e) {
                e.printStackTrace();
                // When the content is not valid JSON, no request is sent and the log is reported
                // as a bad request, so a batch goes on with the next task.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        postLogResultListener.error(log, new Error(ERROR_BAD_RESPONSE, e));
                    }
                });
                return null;
            }

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    log.getUrl(),
                    jsonRequest,
                    listener,
                    errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };

            req.setShouldCache(true);

            getPostQueue(context).add(req);

            return null;
        }

        private RequestQueue getPostQueue(Context ctx) {
            // Volley.newRequestQueue starts the queue, so requests added later are sent without
            // further setup.
            if (postQueue == null) {
                postQueue = Volley.newRequestQueue(ctx);
            }
            return postQueue;
        }
    }

    /**
     * Each upload reports through one of these, always on the main thread.
     */
    interface PostLogResultListener {
        void success(LogItem log);

        void error(LogItem log, Error error);
    }

    /**
     * success comes once when every task of a batch is done, and onProblematicLog comes for each
     * log dropped. error comes for no logs, an overlapping pass or lost network.
     */
    interface PostAllLogsEventListener {
        void success();

        void onProblematicLog(LogItem log, Error error);

        void error(Error error);
    }
}
