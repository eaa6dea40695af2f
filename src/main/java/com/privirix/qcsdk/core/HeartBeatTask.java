/*
 * Sends an authenticated heartbeat and reacts to the server's verdict, after gates that can end
 * execute with no request and no callback. The gates are the heart switch, the HeartBeatArgs type
 * check and a non-empty access token in the session. Both outcomes of ReportApi.sendHeartbeat
 * parse a JSON body with the same rule for the code field. The caller's callback sees every
 * outcome: after the 401/403 handling on error, but before any parsing on success. The logout runs
 * only from the dialog's dismiss action, and the heartbeat is already stopped by then.
 */
package com.privirix.qcsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.HeartBeatServiceManager;
import com.privirix.qcsdk.service.RequestCallback2;
import com.privirix.qcsdk.util.QCLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one heartbeat per execute. A 401 or 403 code, in an error or success response, stops the
 * heartbeat, shows the server message and logs out once the user dismisses it.
 */
public class HeartBeatTask extends BaseTask {
    /**
     * Used only to build the shown log tags, as "HeartBeatTask->" + tag.
     */
    private Context context;
    private String tag;
    /**
     * Optional, since every call on it is null-checked; it receives the raw httpCode, errMsg and
     * exception or the raw response string.
     */
    private RequestCallback2 callback;

    public HeartBeatTask(Context context, String tag, RequestCallback2 callback) {
        this.context = context;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void execute(Object args) {
        // Runs before every gate, so the base step happens even when no heartbeat is sent.
        super.execute(args);
        //上报是否开启
        if (LogConfigManager.getInstance().getHeartSwitch() == 0) {
            return;
        }
        // The argument is only a type marker, and its value field is never read here.
        if (!(args instanceof HeartBeatArgs)) {
            QCLog.e("HeartBeatTask->" + tag, "Run heart_beat_task with unknown parameters");
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        UserSession userSession = UserSession.getInstance();
        // With no session or an empty access token, execute returns without a request, so the
        // callback is never called.
        if (userSession == null || TextUtils.isEmpty(userSession.getAccessToken())) {
            return;
        }
        headers.put("Authorization", userSession.getBearerToken());
        ReportApi.sendHeartbeat(headers, null, new HttpUtil.Callback() {
            @Override
            public void onError(int httpCode, String errMsg, Exception e) {
                try {
                    // The error text is expected to be a JSON body; non-JSON text or a missing
                    // code field throws and lands in the catch below, so the callback and logging
                    // still run.
                    JSONObject jsonObj = new JSONObject(errMsg);
                    int code = jsonObj.getInt("code");
                    if (code == 401 || 403 == code) {
                        //让心跳断开
                        HeartBeatServiceManager.getInstance().stopHeartBeat(getActivity());

                        String message = jsonObj.getString("message");

                        QCPlatformEx.getInstance().dialogToMessage(getActivity(), message, new Runnable() {
                            @Override
                            public void run() {
                                // The logout is posted to the UI thread rather than run on
                                // whatever thread calls the dismiss action.
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountManager.getInstance().manualLogout();
                                        AccountManager.getInstance().logoutWithCallback(getActivity(), null);
                                    }
                                });
                            }
                        });
                        // log sls
                        long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> baseSlsLog = new LinkedHashMap<>();
                        baseSlsLog.put("message", message);
                        baseSlsLog.put("level", "info");
                        // The log holds the same instant twice: for 12345678 ms, "timestamp" is
                        // "12345" seconds and "time" is "12345678".
                        baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
                        baseSlsLog.put("time", "" + timeStamp);
                        baseSlsLog.put("event", "login out");
                        baseSlsLog.put("event_status", "-2");
                        baseSlsLog.put("http_url", "heart");
                        QCPlatformEx.getInstance().addSlsLog(baseSlsLog);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The callback gets the original error arguments whether or not the body parsed or
                // matched 401/403.
                if (callback != null) {
                    callback.onError(httpCode, errMsg, e);
                }

                // Only a TimeoutException adds its stack trace and message to the log line.
                if (e instanceof TimeoutException) {
                    e.printStackTrace();
                    QCLog.d("HeartBeatTask->" + tag, "onError: i " + httpCode + " , s : " + errMsg + ", exception: " + e.getMessage());
                } else {
                    QCLog.d("HeartBeatTask->" + tag, "onError: i " + httpCode + " , s: " + errMsg);
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    if (callback != null) {
                        // The callback runs first, so it is notified even for a null response or
                        // an unparsable body.
                        callback.onSuccess(response);
                    }
                    QCLog.d("HeartBeatTask->" + tag, "onSuccess():" + response);
                    if (response == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        int code = jsonObj.getInt("code");
                        // A 200 ends quietly, and any code other than 200, 401 or 403 also falls
                        // through with no action.
                        if (200 == code) {
                            return;
                        }

                        // Same stop, dialog, logout and log sequence as in onError, so a 401 or
                        // 403 inside a successful HTTP reply also ends the session.
                        if (401 == code || 403 == code) {
                            //让心跳断开
                            HeartBeatServiceManager.getInstance().stopHeartBeat(getActivity());

                            String message = jsonObj.getString("message");

                            QCPlatformEx.getInstance().dialogToMessage(getActivity(), message, new Runnable() {
                                @Override
                                public void run() {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AccountManager.getInstance().manualLogout();
                                            AccountManager.getInstance().logoutWithCallback(getActivity(), null);
                                        }
                                    });
                                }
                            });
                            // log sls
                            long timeStamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                            Map<String, String> baseSlsLog = new LinkedHashMap<>();
                            baseSlsLog.put("message", message);
                            baseSlsLog.put("level", "info");
                            baseSlsLog.put("timestamp", "" + timeStamp / 1000L);
                            baseSlsLog.put("time", "" + timeStamp);
                            baseSlsLog.put("event", "login out");
                            baseSlsLog.put("event_status", "-2");
                            baseSlsLog.put("http_url", "heart");
                            QCPlatformEx.getInstance().addSlsLog(baseSlsLog);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        QCLog.d("HeartBeatTask->" + tag, "onTaskFailed, JSONException: " + e.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    QCLog.d("HeartBeatTask->" + tag, "onTaskFailed, Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Type marker that execute requires as its argument.
     */
    public static class HeartBeatArgs {
        /**
         * Never read by execute.
         */
        public String value = null;
    }

}
