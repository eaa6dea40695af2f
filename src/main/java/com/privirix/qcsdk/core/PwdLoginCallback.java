/*
 * Handles the HTTP result of the password login request sent by PwdLoginTask. A transport error or
 * a null body shows a failure dialog, and the dialog's action reports code 2/-2 to the platform
 * callback. A parsed code 200 saves the login and dispatches a RefreshToken task. Code 423 opens
 * the bind dialog, and any other code shows the server message and defers to ServerErrorDispatch.
 * Each failure path also dismisses the loading dialog and sends a structured log entry through
 * addSlsLog.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PwdLoginCallback implements HttpUtil.Callback {
    final PwdLoginTask task;
    final PwdLoginTask.LoginParams params;

    PwdLoginCallback(PwdLoginTask task, PwdLoginTask.LoginParams params) {
        this.task = task;
        this.params = params;
    }

    /**
     * On a transport failure the loading dialog is closed before the message dialog opens, and the
     * failure is reported through the NetworkErrorRunnable given to that dialog as its action.
     */
    @Override
    public void onError(int status, String msg, Exception e) {
        QCPlatformEx.getInstance().dismissLoadingDialog(task.getActivity());
        QCSdkToolkit.printHttpError("TaskPwdLogin", status, msg, e);

        QCPlatformEx.getInstance().dialogToMessage(task.getActivity(),
                CtxUtil.getLocalizedString(R.string.qc_sdk_login_failed), new NetworkErrorRunnable(this));

        // Each log entry holds one calendar instant twice, in seconds and in milliseconds: for
        // example, ts 98765 gives timestamp 98 and time 98765.
        long ts = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> logMap = new LinkedHashMap<>();
        logMap.put("message", "账号登录失败，网络异常");
        logMap.put("level", "warn");
        logMap.put("timestamp", ts / 1000 + "");
        logMap.put("time", ts + "");
        logMap.put("event", "login");
        logMap.put("event_status", "-2");
        logMap.put("http_url", ServerUrls.accountLoginUrl);
        QCPlatformEx.getInstance().addSlsLog(logMap);
    }

    @Override
    public void onSuccess(String content) {
        QCLog.i(PwdLoginTask.kTag, "onSuccess :" + (content == null ? "null" : content.length() + " chars"));
        Activity activity = task.getActivity();
        String enterBindMsg = activity.getString(R.string.qc_sdk_login_acct_login_failed);

        // A null body counts as a failure even though the transport reported success; the
        // PostErrorRunnable action reports code 2/-2.
        if (content == null) {
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            QCPlatformEx.getInstance().dialogToMessage(activity, enterBindMsg, new PostErrorRunnable(this));

            long ts = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<>();
            logMap.put("message", "账号登录失败，无法连接服务器");
            logMap.put("level", "info");
            logMap.put("timestamp", ts / 1000 + "");
            logMap.put("time", ts + "");
            logMap.put("event", "login");
            logMap.put("event_status", "-2");
            logMap.put("http_url", ServerUrls.accountLoginUrl);
            QCPlatformEx.getInstance().addSlsLog(logMap);
            return;
        }

        try {
            JSONObject respObj = new JSONObject(content);
            // getInt and getString throw JSONException when code or message is missing, which
            // sends the response to the catch block instead of either branch.
            int code = respObj.getInt("code");
            String msg = respObj.getString("message");

            // Both 200 and 423 need a data object, and its absence throws into the catch block. A
            // missing token defaults to "" and a missing expiry to 0.
            if (HttpURLConnection.HTTP_OK == code || 423 == code) {
                JSONObject data = respObj.getJSONObject("data");
                final String token = data.optString("access_token", "");
                final long expire = data.optLong("expire_at", 0);

                // On 423 the token is not saved. The bind dialog is posted to the UI thread with
                // the whole response, so it can read the title and button text.
                if (423 == code) {
                    QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                    CtxUtil.runOnUIThread(new BindDialogRunnable(this, activity, respObj, msg, token, expire));
                    return;
                }

                // saveLoginRecord stores only login types 1 and 2. The login type is always stored
                // as a string under last_login_type.
                task.saveLoginRecord(params, token, expire);
                LocalPrefs.getInstance().putString("last_login_type", String.valueOf(params.loginType));

                // The new token and login type go to a RefreshToken task tagged with the task's
                // initial type. The loading dialog isn't dismissed on this path.
                RefreshTokenTask.RefreshTokenParams rtParam = new RefreshTokenTask.RefreshTokenParams();
                rtParam.account = params.account;
                rtParam.info.setAccessToken(token, expire);
                rtParam.info.setLoginState(params.loginType);
                TaskDispatcher.getInstance().dispatch(null, BaseTask.TaskType.RefreshToken, rtParam, task.initialType);
            } else {
                // For any other code, the code and message are wrapped in a small JSON body that
                // ServerErrorDispatch may forward, and the raw response text is logged.
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("code", code);
                bodyObj.put("message", msg);

                QCPlatformEx.getInstance().dialogToMessage(activity, msg, new ServerErrorRunnable(this, code, bodyObj));

                long ts = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> logMap = new LinkedHashMap<>();
                logMap.put("message", content);
                logMap.put("level", "info");
                logMap.put("timestamp", ts / 1000 + "");
                logMap.put("time", ts + "");
                logMap.put("event", "login");
                logMap.put("event_status", "-2");
                logMap.put("http_url", ServerUrls.accountLoginUrl);
                QCPlatformEx.getInstance().addSlsLog(logMap);
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON reports the failure at once, with no dialog, and logs
            // the parse error message as stack.
            e.printStackTrace();
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            QCPlatformEx.getInstance().callback(2, -2, "{}");
            long ts = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<>();
            logMap.put("message", "账号登录失败");
            logMap.put("level", "error");
            logMap.put("timestamp", ts / 1000 + "");
            logMap.put("time", ts + "");
            logMap.put("event", "login");
            logMap.put("event_status", "-2");
            logMap.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(logMap);
        }
    }
}
