/*
 * Handles the outcome of the real-name HTTP request started by TaskRealName. A transport error
 * dismisses the loading dialog and shows a generic failure message. A null body opens
 * InputDialogTask, and a JSON code other than 200 opens RetryDialogTask. Malformed JSON shows the
 * parse error with ErrorDialogTask as its follow-up. Only a code of 200 goes on to dispatch a
 * QueryUserInfo task. Each failure branch also sends a log map with event "realname" and
 * event_status -2 to addSlsLog.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class RealNameCallback implements HttpUtil.Callback {
    /**
     * Supplies the host activity, and the initialType that is handed on to the follow-up
     * QueryUserInfo task.
     */
    final TaskRealName taskRealName;

    /**
     * Shared by reference, so the attempts increments made by RetryDialogTask are seen later by
     * RetryCertifyTask through this same object.
     */
    final TaskRealName.RealNameForm form;

    RealNameCallback(TaskRealName task, TaskRealName.RealNameForm realNameForm) {
        taskRealName = task;
        form = realNameForm;
    }

    @Override
    public void onError(int errCode, String errMessage, Exception e) {
        // The loading dialog shown before the request is closed first, on both the error and the
        // success path.
        QCPlatformEx.getInstance().dismissLoadingDialog(taskRealName.getActivity());

        QCSdkToolkit.printHttpError("TaskRealName", errCode, errMessage, e);

        QCPlatformEx.getInstance().dialogToMessage(taskRealName.getActivity(),
                CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_failed));

        long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> log = new LinkedHashMap<String, String>();
        log.put("message", "实名认证登录失败，网络异常");
        log.put("level", "warn");
        // timestamp holds whole seconds and time holds milliseconds; for example, 1700000123456 ms
        // gives a timestamp of 1700000123.
        log.put("timestamp", "" + curTimestamp / 1000);
        log.put("time", "" + curTimestamp);
        log.put("event", "realname");
        log.put("event_status", "-2");
        log.put("http_url", ServerUrls.accountUrl);
        QCPlatformEx.getInstance().addSlsLog(log);
    }

    @Override
    public void onSuccess(String resp) {
        Activity activity = taskRealName.getActivity();
        QCPlatformEx.getInstance().dismissLoadingDialog(activity);

        // activity is used here directly, so getActivity must return non-null by the time the
        // response arrives.
        String defaultErrorHint = activity.getString(R.string.qc_sdk_real_name_failed);

        if (resp == null) {
            // A null body is treated as a failure to reach the server and is shown with the
            // default failure hint.
            CtxUtil.runOnUIThread(new InputDialogTask(this, activity, defaultErrorHint));

            long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<String, String>();
            log.put("message", "实名认证失败，无法连接服务器");
            log.put("level", "info");
            log.put("timestamp", "" + curTimestamp / 1000);
            log.put("time", "" + curTimestamp);
            log.put("event", "realname");
            log.put("event_status", "-2");
            log.put("http_url", ServerUrls.accountUrl);
            QCPlatformEx.getInstance().addSlsLog(log);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resp);

            // getInt, and getString below, throw JSONException when a field is missing or of the
            // wrong type, and that sends control to the catch branch.
            int code = jsonObject.getInt("code");
            // Compares the code field inside the JSON body, not the HTTP status, against 200. For
            // example, a body code of 401 goes to the retry dialog, which then leads to logout.
            if (HttpURLConnection.HTTP_OK != code) {
                String message = jsonObject.getString("message");

                CtxUtil.runOnUIThread(new RetryDialogTask(this, code, message));

                long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> log = new LinkedHashMap<String, String>();
                // Logs the raw response body, so the server's code and message are both kept.
                log.put("message", resp);
                log.put("level", "info");
                log.put("timestamp", "" + curTimestamp / 1000);
                log.put("time", "" + curTimestamp);
                log.put("event", "realname");
                log.put("event_status", "-2");
                log.put("http_url", ServerUrls.accountUrl);
                QCPlatformEx.getInstance().addSlsLog(log);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();

            QCPlatformEx.getInstance().dialogToMessage(taskRealName.getActivity(), e.getLocalizedMessage(),
                    new ErrorDialogTask(this));

            long curTimestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<String, String>();
            log.put("message", "实名认证失败");
            log.put("level", "error");
            log.put("timestamp", "" + curTimestamp / 1000);
            log.put("time", "" + curTimestamp);
            log.put("event", "realname");
            log.put("event_status", "-2");
            log.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(log);
            return;
        }

        // Reached only when the parsed code is exactly 200; it loads user info using the session
        // and the real-name task's initial type.
        TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.QueryUserInfo,
                UserSession.getInstance(), taskRealName.initialType);
    }
}
