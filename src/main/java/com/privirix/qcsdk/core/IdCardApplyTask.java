/*
 * Submits a manual identity verification request. execute first requires an IdCardInfo argument, a
 * session whose isBound() is false, and a getType() of 1. It then POSTs the name, the ID number
 * and two photo fields as JSON, with bearer, device and channel headers. The bound, no-need,
 * server-reply and parse-failure paths show a dialog; confirming it calls QCPlatformEx.callback
 * with 27 and status 0 on success or -2 on failure. A reply code of 401 also logs the user out
 * after confirmation, and auth events are recorded through addSlsLog.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardApplyTask extends BaseTask {

    /**
     * A plain holder passed as execute's data. Its fields go into the JSON body unchanged as
     * id_card_name, id_card, photo_1 and photo_2.
     */
    public static class IdCardInfo {
        public String name;
        public String idCard;
        public String photo1;
        public String photo2;
    }

    @Override
    public void execute(Object data) {
        super.execute(data);
        // Anything other than an IdCardInfo, including null, shows a parameter-error dialog and
        // returns without a callback or a log.
        if (!(data instanceof IdCardInfo)) {
            QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_err_hint_parameter_error));
            return;
        }
        IdCardInfo params = (IdCardInfo) data;
        UserSession userSession = UserSession.getInstance();
        // An already-bound session skips the request. When the dialog completes, the status-0
        // callback is posted through runOnUIThread, not run directly in the dialog's Runnable.
        if (userSession.isBound()) {
            QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_already), new Runnable() {
                @Override
                public void run() {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            QCPlatformEx.getInstance().callback(27, 0, "{}");
                        }
                    });
                }
            });

            // timestamp holds whole seconds and time holds the raw milliseconds; for example,
            // curTime 12345 gives "12" and "12345".
            long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logParams = new LinkedHashMap<>();
            logParams.put("message", "当前账号已实名认证");
            logParams.put("level", "info");
            logParams.put("timestamp", curTime / 1000 + "");
            logParams.put("time", curTime + "");
            logParams.put("event", "auth");
            logParams.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(logParams);

            return;
        } else if (userSession.getType() != 1) {
            QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_hint_no_need), new Runnable() {
                @Override
                public void run() {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            QCPlatformEx.getInstance().callback(27, 0, "{}");
                        }
                    });
                }
            });


            // SLS 打点
            long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logParams = new LinkedHashMap<>();
            logParams.put("message", "非正式账号，无需实名");
            logParams.put("level", "info");
            logParams.put("timestamp", curTime / 1000 + "");
            logParams.put("time", curTime + "");
            logParams.put("event", "auth");
            logParams.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(logParams);

            return;
        }

        // Each header is added only when its value exists: Authorization for a non-empty access
        // token, X-Device-Id for a non-null device id, and X-Channel-Mark for a non-empty mark.
        HashMap<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(userSession.getAccessToken())) {
            headers.put("Authorization", userSession.getBearerToken());
        }

        String devid = DeviceInfo.getInstance().getDevId();
        if (devid != null) {
            headers.put("X-Device-Id", devid);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        String postData;
        // A JSONException while building the body shows a toast and returns before the loading
        // dialog is opened, so there is nothing to dismiss.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_card_name", params.name);
            jsonObject.put("id_card", params.idCard);
            jsonObject.put("photo_1", params.photo1);
            jsonObject.put("photo_2", params.photo2);
            postData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().toastMessageCenter(CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_input_info));
            return;
        }

        // The loading dialog opened here is dismissed first thing in both onError and onSuccess.
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());

        HttpRequest request = new HttpRequest();
        request.request(new String[] { ServerUrls.idCardApplyUrl }, headers, postData, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onError(int httpCode, String errMsg, Exception e) {
                QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
                QCSdkToolkit.printHttpError("IdCardApplyTask", httpCode, errMsg, e);

                QCPlatformEx.getInstance().dialogToMessage(getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_apply_name_failed));

                // SLS 打点
                long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                // This local map named params shadows the outer IdCardInfo params for the rest of
                // the callback.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("message", "人工认证失败，网络异常");
                params.put("level", "warn");
                params.put("timestamp", curTime / 1000 + "");
                params.put("time", curTime + "");
                params.put("event", "auth");
                params.put("event_status", "-2");
                params.put("http_url", ServerUrls.idCardApplyUrl);
                QCPlatformEx.getInstance().addSlsLog(params);
            }

            @Override
            public void onSuccess(String response) {
                // Captured once on arrival. The loading dialog is dismissed on this activity, the
                // UI-thread Runnables below start their activity search from it, and the success
                // path finishes it.
                Activity activity = getActivity();
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                final String failTitle = CtxUtil.getLocalizedString(R.string.qc_sdk_apply_name_failed);

                // A null body counts as failure status -2. The dialog is built with
                // AlertDialogBuilder on the UI thread, and its positive button reports -2.
                if (response == null) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // Use the activity captured when the response arrived if it is still
                            // alive, else the current one, else the dispatcher's fallback. With
                            // none, -2 is reported without the dialog.
                            Activity newActivity = activity;
                            if (newActivity == null || newActivity.isFinishing())
                                newActivity = ActivityUtil.getCurrentActivity();
                            if (newActivity == null || newActivity.isFinishing())
                                newActivity = TaskDispatcher.getInstance().getFallbackActivity();
                            if (newActivity == null) {
                                QCPlatformEx.getInstance().callback(27, -2, "{}");
                                return;
                            }
                            AlertDialogBuilder.create(newActivity, newActivity.getString(R.string.qc_sdk_real_name_auth), failTitle)
                                    .setPositiveButton(null, new Runnable() {
                                        @Override
                                        public void run() {
                                            QCPlatformEx.getInstance().callback(27, -2, "{}");
                                        }
                                    }).show();
                        }
                    });


                    // SLS 打点
                    long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("message", "人工认证操作失败，无法连接服务器");
                    params.put("level", "info");
                    params.put("timestamp", curTime / 1000 + "");
                    params.put("time", curTime + "");
                    params.put("event", "auth");
                    params.put("event_status", "-2");
                    params.put("http_url", ServerUrls.idCardApplyUrl);
                    QCPlatformEx.getInstance().addSlsLog(params);

                    return;
                }

                try {
                    // getInt("code") and getString("message") throw JSONException when a key is
                    // missing or cannot be converted. A reply lacking either one, even with code
                    // 200, therefore goes to the catch branch and reports -2.
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    final String msg = jsonObject.getString("message");
                    // Any code other than 200 shows the server's message. After the user confirms,
                    // -2 is reported, and for 401 the user is then also logged out with a null
                    // callback.
                    if (200 != code) {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                Activity newActivity = activity;
                                if (newActivity == null || newActivity.isFinishing())
                                    newActivity = ActivityUtil.getCurrentActivity();
                                if (newActivity == null || newActivity.isFinishing())
                                    newActivity = TaskDispatcher.getInstance().getFallbackActivity();
                                if (newActivity == null) {
                                    QCPlatformEx.getInstance().callback(27, -2, "{}");
                                    return;
                                }
                                // Copied into a final local because newActivity is reassigned
                                // above, so it cannot be captured by the inner Runnable. Logout
                                // then uses the activity the dialog was shown on.
                                final Activity resolvedActivity = newActivity;

                                AlertDialogBuilder.create(newActivity, newActivity.getString(R.string.qc_sdk_real_name_auth), msg)
                                        .setPositiveButton(null, new Runnable() {
                                            @Override
                                            public void run() {
                                                QCPlatformEx.getInstance().callback(27, -2, "{}");
                                                if (401 == code) {
                                                    AccountManager.getInstance().logoutWithCallback(resolvedActivity, null);
                                                }
                                            }
                                        }).show();
                            }
                        });

                        // SLS 打点
                        long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> params = new LinkedHashMap<>();
                        // The whole raw response is logged as the message, here and on the success
                        // path.
                        params.put("message", response);
                        params.put("level", "info");
                        params.put("timestamp", curTime / 1000 + "");
                        params.put("time", curTime + "");
                        params.put("event", "auth");
                        params.put("event_status", "-2");
                        params.put("http_url", ServerUrls.idCardApplyUrl);
                        QCPlatformEx.getInstance().addSlsLog(params);

                        return;
                    }

                    // On success, confirming the dialog finishes the activity captured on arrival
                    // and only then reports status 0.
                    QCPlatformEx.getInstance().dialogToMessage(getActivity(), msg, new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.finishActivity(activity);
                                    QCPlatformEx.getInstance().callback(27, 0, "{}");
                                }
                            });
                        }
                    });

                    // SLS 打点
                    long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("message", response);
                    params.put("level", "info");
                    params.put("timestamp", curTime / 1000 + "");
                    params.put("time", curTime + "");
                    params.put("event", "auth");
                    params.put("event_status", "0");
                    params.put("http_url", ServerUrls.idCardApplyUrl);
                    QCPlatformEx.getInstance().addSlsLog(params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    QCPlatformEx.getInstance().dialogToMessage(getActivity(), e.getLocalizedMessage(), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCPlatformEx.getInstance().callback(27, -2, "{}");
                                }
                            });
                        }
                    });

                    // SLS 打点
                    long curTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("message", "人工认证失败");
                    params.put("level", "error");
                    params.put("timestamp", curTime / 1000 + "");
                    params.put("time", curTime + "");
                    params.put("event", "auth");
                    params.put("event_status", "-2");
                    params.put("stack", e.getLocalizedMessage());
                    QCPlatformEx.getInstance().addSlsLog(params);
                }
            }
        }, true);
    }
}
