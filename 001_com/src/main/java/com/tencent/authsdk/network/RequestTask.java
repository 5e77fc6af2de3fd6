/*
 * Runs one server request on an AsyncTask worker thread and reports the outcome at most once to an
 * AuthResultCallback. The constructor starts a private HandlerThread and schedules a 180-second
 * timeout; whichever finishes first, the result in onPostExecute or the timeout, calls the
 * callback and sets it to null inside synchronized(this), so the other finds nothing to deliver.
 * The task calls HttpClient.sendRequest when useFullRequest is set, otherwise sendGetRequest, and
 * maps the returned JSON to onSuccess or onError.
 */
package com.tencent.authsdk.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import org.json.JSONObject;

import com.tencent.authsdk.callback.AuthResultCallback;

public class RequestTask extends AsyncTask<Void, Void, JSONObject> {

    private String body;
    private String path;
    private String userAgent;
    private AuthResultCallback callback;
    private HttpClient client;
    private Handler checkerHandler;
    private HandlerThread checkerThread;

    private String requestUrl;
    private String postBody;

    /**
     * Selects both the request method in doRequest and the result parser in dispatchResult; the
     * constructor sets it true.
     */
    private boolean useFullRequest = true;

    public RequestTask(String body, String path, String userAgent, AuthResultCallback cb) {
        this.body = body;
        this.path = path;
        this.userAgent = userAgent;
        this.callback = cb;
        this.client = HttpClient.getInstance();
        useFullRequest = true;
        // The watchdog starts at construction, not at execute, so the 180 seconds include any wait
        // before the task runs.
        startTimeoutChecker();
    }


    private void startTimeoutChecker() {
        checkerThread = new HandlerThread("HttpRequestChecker");
        checkerThread.start();
        checkerHandler = new Handler(checkerThread.getLooper());
        // 180000 ms is 3 minutes, longer than HttpClient's 5-second connect plus 60-second read
        // limits.
        checkerHandler.postDelayed(timeoutTask, 180000);
    }


    /**
     * Runs on the checker thread, not the main thread. After cancel, AsyncTask calls onCancelled
     * instead of onPostExecute, and nulling callback blocks any later delivery. The checker thread
     * ends here, or after the result in onPostExecute.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (RequestTask.this) {
                RequestTask.this.cancel(true);
                Log.e("Tencent-tag", "time out");

                if (callback != null) {
                    // -823 is the same code HttpClient uses for a socket read timeout, so callers
                    // see one code for both.
                    callback.onError(-823, "\u8bf7\u6c42\u8d85\u65f6", null);
                    callback = null;
                }
            }
            checkerThread.quit();
        }
    };


    protected JSONObject doRequest(Void... v) {
        JSONObject ret = null;
        if (useFullRequest) {
            ret = client.sendRequest(body, path, userAgent);
        } else {
            ret = client.sendGetRequest(postBody, requestUrl);
        }

        return ret;
    }

    protected void dispatchResult(JSONObject result) {
        // Checked here without the lock and again inside the handler under it, because the timeout
        // may clear callback in between.
        if (callback != null) {
            if (useFullRequest) {
                handleResult(result);
            } else {
                handleLegacyResult(result);
            }
        }
    }

    private void handleLegacyResult(JSONObject result) {
        synchronized (this) {

            // Same timeout removal and locking as handleResult.
            checkerHandler.removeCallbacks(timeoutTask);
            if (result != null) {
                try {
                    // Expects HttpClient's GET shape: a failure object carries only retcode, so
                    // optJSONObject finds no data and the callback gets -840.
                    int retcode = result.getInt("retcode");
                    String retmsg = result.optString("retmsg");
                    JSONObject data = result.optJSONObject("data");

                    Log.i("Tencent-tag", "retcode=" + retcode + ",retmsg=" + retmsg);
                    if (data != null) {
                        if (callback != null) {
                            callback.onSuccess(data);
                            callback = null;
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(-840, "", null);
                            callback = null;
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(-840, "", null);
                        callback = null;
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(-840, "", null);
                    callback = null;
                }
            }
        }
    }

    private void handleResult(JSONObject result) {
        synchronized (this) {

            // Removing the pending timeout first, under the same lock the timeout takes, keeps the
            // two paths from both calling the callback.
            checkerHandler.removeCallbacks(timeoutTask);
            if (result != null) {
                try {
                    // getInt throws if ErrorCode is absent, which routes such a reply to -840.
                    // Example: HttpClient's failure object {"ErrorCode":-824} gives onError(-824,
                    // "", result), since optString returns empty when ErrorMsg is missing.
                    int errCode = result.getInt("ErrorCode");
                    String msg;
                    // -826 is HttpClient's code for a general IOException, so it gets a fixed
                    // network message in place of the absent ErrorMsg.
                    if (errCode == -826) {
                        msg = "网络异常，请检查网络后重试";
                    } else {
                        msg = result.optString("ErrorMsg");
                    }
                    Log.i("Tencent-tag", path + ":errCode=" + errCode + ",msg=" + msg);
                    // An ErrorCode of 0 marks success; the whole reply object, not a data field,
                    // goes to onSuccess.
                    if (errCode == 0) {
                        if (callback != null) {
                            callback.onSuccess(result);
                            callback = null;
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(errCode, msg, result);
                            callback = null;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-840, "", null);
                        callback = null;
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(-840, "", null);
                    callback = null;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        dispatchResult(jsonObject);
        checkerThread.quit();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Runs on AsyncTask's worker thread; the returned object reaches onPostExecute on the main
        // thread unless the task was cancelled.
        return doRequest(voids);
    }
}
