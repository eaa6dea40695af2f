/*
 * Handles the HTTP reply of a token refresh. A reply with code 200 stores the new token in the
 * session and the database, then dispatches QueryUserInfo with the chain's initial type. Other
 * server codes show the server message in a dialog whose action is an ErrorDialogRunnable. A null
 * body, a JSON error or a final network error dismiss the loading dialog and report failure. Each
 * failure that ends the refresh also adds a log map to the platform's SLS log.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class RefreshTokenCallback implements HttpUtil.Callback {

    final RefreshTokenTask task;
    final RefreshTokenTask.RefreshTokenParams params;
    final Object data;

    RefreshTokenCallback(RefreshTokenTask task, RefreshTokenTask.RefreshTokenParams params, Object data) {
        this.task = task;
        this.params = params;
        this.data = data;
    }

    @Override
    public void onError(int status, String body, Exception ex) {
        QCSdkToolkit.printHttpError("TaskRefreshToken", status, body, ex);

        // A timeout re-runs execute with the original object, which checks expiry again and
        // resends, up to AccountManager.NETWORK_MAX_RETRY_TIMES attempts. The last timeout fails
        // as other errors do.
        if (ex instanceof TimeoutException && ++task.retry < AccountManager.NETWORK_MAX_RETRY_TIMES) {
            task.execute(data);
        } else {
            // Reached on the last timeout and on every non-timeout error, so the next refresh
            // starts with a full retry budget.
            task.retry = 0;
            QCPlatformEx.getInstance().dismissLoadingDialog(task.getActivity());
            QCPlatformEx.getInstance().callback(2, -2, "{}");

            // timestamp holds whole seconds and time holds milliseconds; for example, 12345678 ms
            // gives 12345.
            long timeNow = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> map = new LinkedHashMap<>();
            map.put("message", "refreshToken失败，网络异常");
            map.put("level", "warn");
            map.put("timestamp", timeNow/1000+"");
            map.put("time", timeNow+"");
            map.put("event", "login");
            map.put("event_status", "-2");
            map.put("stack", ex.getLocalizedMessage());
            map.put("http_url", ServerUrls.refreshLoginUrl);
            QCPlatformEx.getInstance().addSlsLog(map);
        }
    }

    @Override
    public void onSuccess(String body) {
        // Any reply ends the retry chain, so the counter clears even when the body is null or
        // carries an error code.
        task.retry = 0;
        final Activity activity = task.getActivity();
        // Only the null-body branch shows this text.
        final String formatMessageFailed = activity.getString(R.string.qc_sdk_login_failed);

        if (body == null) {
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            // The failure callback is not sent here at once; it is left to the
            // DismissAndCallbackRunnable handed to the dialog.
            QCPlatformEx.getInstance().dialogToMessage(task.getActivity(), formatMessageFailed, new DismissAndCallbackRunnable(this));

            long timeNow = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> map = new LinkedHashMap<>();
            map.put("message", "refreshToken失败，无法连接服务器");
            map.put("level", "info");
            map.put("timestamp", timeNow/1000+"");
            map.put("time", timeNow+"");
            map.put("event", "login");
            map.put("event_status", "-2");
            map.put("http_url", ServerUrls.refreshLoginUrl);
            QCPlatformEx.getInstance().addSlsLog(map);
            return;
        }

        try {
            final JSONObject json = new JSONObject(body);
            final int code = json.getInt("code");
            // Only code 200 is success. A missing data, access_token or expire_at key throws
            // JSONException and ends in the catch block.
            if (200 == code) {
                final JSONObject userInfoJson = json.getJSONObject("data");
                final String newJwt = userInfoJson.getString("access_token");
                final long tokenExpire = userInfoJson.getLong("expire_at");
                // The session must be updated first, because saveAccessToken reads the token and
                // its expiry back from params.info.
                params.info.setAccessToken(newJwt, tokenExpire);
                QCLog.i("TaskRefreshToken", "refresh token task: new token received");
                task.saveAccessToken(params);
                // This branch leaves the loading dialog open and continues the chain with the
                // original initialType.
                TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.QueryUserInfo, params.info, task.initialType);
            } else {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                // A missing message key throws JSONException, so the catch block runs and no
                // dialog is shown.
                final String message = json.getString("message");

                // Only the code and the message are packed into the object passed to the
                // ErrorDialogRunnable.
                final JSONObject errorJson = new JSONObject();
                errorJson.put("code", code);
                errorJson.put("message", message);
                QCPlatformEx.getInstance().dialogToMessage(task.getActivity(),
                        message, new ErrorDialogRunnable(this, code, activity, errorJson));

                long timeNow = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> map = new LinkedHashMap<>();
                // The raw response body is logged as the message.
                map.put("message", body);
                map.put("level", "info");
                map.put("timestamp", timeNow/1000+"");
                map.put("time", timeNow+"");
                map.put("event", "login");
                map.put("event_status", "-2");
                map.put("http_url", ServerUrls.refreshLoginUrl);
                QCPlatformEx.getInstance().addSlsLog(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // Catches parse errors from both branches, including a body that is not JSON or that
            // lacks code.
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            QCPlatformEx.getInstance().callback(2, -2, "{}");

            // Unlike the other failure logs, this one carries no http_url.
            long timeNow = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> map = new LinkedHashMap<>();
            map.put("message", "refreshToken异常：" + e.getLocalizedMessage());
            map.put("level", "error");
            map.put("timestamp", timeNow/1000+"");
            map.put("time", timeNow+"");
            map.put("event", "login");
            map.put("event_status", "-2");
            map.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(map);
        }
    }
}
