/*
 * Handles the reply to the log config request made by LogConfigManager.sendWithRetry. A failed
 * request is retried after three seconds through LogConfigRetryTask until the retry count runs
 * out. A successful reply is parsed, and its heart, action and qc settings are stored in the
 * manager before the caller's callback runs. The callback receives the bug section's sls object
 * only when its type is 2, and null in every other outcome, errors included.
 */
package com.privirix.qcsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.misc.AsyncCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class LogConfigCallback implements HttpUtil.Callback {
    final LogConfigManager manager;
    final AsyncCallback callback;
    /**
     * The number of attempts left, counting the current one; params holds the headers that a retry
     * reuses.
     */
    final int retries;
    final HashMap params;
    LogConfigCallback(LogConfigManager manager, AsyncCallback callback, int retry, HashMap params) {
        this.manager = manager;
        this.callback = callback;
        this.retries = retry;
        this.params = params;
    }
    @Override
    public void onError(int code, String errMsg, Exception e) {
        Log.e("QCLogConfigManager", "logConfig onError code: " + code + " s: " + errMsg + " exception: " + e.getLocalizedMessage());
        // With retries at 3, the first two errors leave 2 and 1 and are each retried, and the
        // third leaves 0 and reports null, so three attempts in total. A count of 1 or less never
        // retries.
        int newRetry = retries - 1;
        if (newRetry > 0) {
            // The retry is posted on the main looper, so it runs on the main thread whatever
            // thread reported the error.
            new Handler(Looper.getMainLooper()).postDelayed(new LogConfigRetryTask(this, newRetry), 3000);
        } else {
            if (callback != null) {
                callback.execute(null);
            }
        }
    }

    @Override
    public void onSuccess(String response) {
        try {
            if(response == null) {
                if (callback != null) {
                    callback.execute(null);
                }
                return;
            }

            JSONObject configure = new JSONObject(response);
            // getInt throws when code is missing, and the JSONException catch turns that into a
            // null result.
            if (200 != configure.getInt("code")) {
                if (callback != null) {
                    callback.execute(null);
                }
                return;
            }
            JSONObject res = configure.optJSONObject("data");
            if (res == null) {
                if (callback != null) {
                    callback.execute(null);
                }
                return;
            }

            Log.d("QCLogConfigManager", "onSuccess: " + res.toString());
            // store some parameters which may be different from defaults
            JSONObject heart = res.optJSONObject("heart");
            if (heart != null) {
                manager.setHeartSecond(heart.optInt("second", 60));
                manager.setHeartSwitch(heart.optInt("switch", 0));
            }
            // optional parameters
            JSONObject action = res.optJSONObject("action");
            if (action != null) {
                manager.setActionSecond(action.optInt("second", 5));
                manager.setActionNumber(action.optInt("number", 5));
            }
            JSONObject bug = res.optJSONObject("bug");
            if (bug != null) {
                // bugType is stored for any type value. Type 1 also stores the qc timings, while
                // type 2 passes on the sls object, which may itself be null.
                int bugType = bug.optInt("type", 0);
                manager.setBugType(bugType);
                JSONObject bugly = null;
                if (bugType == 1) {
                    JSONObject qc = bug.optJSONObject("qc");
                    if (qc != null) {
                        manager.setQcSecond(qc.optInt("second", 5));
                        manager.setQcNumber(qc.optInt("number", 5));
                    }
                    bugly = null;
                } else if (bugType == 2) {
                    JSONObject sls = bug.optJSONObject("sls");
                    bugly = sls;
                }
                if (callback != null) {
                    callback.execute(bugly);
                }
            } else {
                if (callback != null) {
                    callback.execute(null);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.execute(null);
            }
        }catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.execute(null);
            }
        }
    }
}
