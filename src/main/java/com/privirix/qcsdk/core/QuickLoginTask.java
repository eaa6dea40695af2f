/*
 * Runs a one-key login from a carrier token. execute checks the params, builds a JSON body and
 * optional device and channel headers, shows a loading dialog and POSTs to the phone login path.
 * QuickLoginCallback reads the reply. When the body's code is 200, it stores the access token in
 * the qclogin table under login_type 4, records 4 as the last login type, and dispatches a
 * RefreshToken task that carries the token. Other outcomes dismiss the dialog, show a message or
 * report failure, and add a log event; a timeout reruns execute with the same params. Each nested
 * runnable handed to the message dialog moves to the UI thread, stops the auth screen's loading
 * state if that screen is live, and reports through the platform callback.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键登录
 */
public class QuickLoginTask extends BaseTask {

    private static final String TAG = "TaskQuickLogin";

    /**
     * Holds the input for execute. token and carrier always go into the request body, while code
     * is added only when it is non-empty.
     */
    public static class QuickLoginParams {
        public String token;

        public String carrier;

        public String code;
    }

    public QuickLoginTask() {
        super();
        // Sets the fallback task type to RefreshToken, the same type that a successful login
        // dispatches next.
        this.fallbackType = TaskType.RefreshToken;
    }

    /**
     * 插入或更新账号信息
     */
    final void insertOrUpdateAccount(String accessToken, long tokenExpire) {
        // 打开数据库
        SQLiteDatabase db = AccountDatabase.getDatabase(CtxUtil.getAppContext());

        // SELECTION, 4: 一键登录
        final String selection = "login_type=?";
        // The bound value 4 is the login_type of a quick login row. The query only tests whether
        // such a row exists, and the id it selects is never read.
        final Object[] selectionArgs = {4};
        // RAW SQL
        final String sql = "SELECT id FROM qclogin WHERE " + selection;
        final Cursor cursor = db.rawQuery(sql, selectionArgs);

        // A single timestamp is taken so that last_login_time, update_time and, on insert,
        // create_time hold the same value.
        final long timestamp = System.currentTimeMillis();
        try {
            // If a quick login row exists, the UPDATE rewrites every row with login_type 4 and
            // leaves create_time at its first value.
            if (cursor.moveToFirst()) {
                // 此处不需要 login_type
                db.execSQL(
                        "UPDATE qclogin"
                                + " SET "
                                + "access_token=?, "
                                + "token_expire=?, "
                                + "last_login_time=?, "
                                + "update_time=?"
                                + " WHERE login_type=?",
                        new Object[]{
                                accessToken,
                                tokenExpire,
                                timestamp,
                                timestamp,
                                4
                        }
                );
                QCLog.d(TAG, "insertOrUpdate: update quick login account");

            } else {
                // No quick login row yet, so one is created, and this is the only place that sets
                // create_time.
                db.execSQL(
                        "INSERT INTO qclogin ("
                                + "login_type, "
                                + "access_token, "
                                + "token_expire, "
                                + "last_login_time, "
                                + "create_time, "
                                + "update_time"
                                + ") VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{
                                4,
                                accessToken,
                                tokenExpire,
                                timestamp,
                                timestamp,
                                timestamp
                        }
                );
                QCLog.d(TAG, "insertOrUpdate: insert new account of quick login");
            }
        } catch (SQLException e) {
            // An SQL failure is only printed and not rethrown. The caller in onSuccess then goes
            // on to save the last login type and dispatch the refresh anyway.
            e.printStackTrace();
        }
        // The cursor is closed after whichever branch ran, once the write has finished.
        cursor.close();
    }

    @Override
    void execute(Object param) {
        // The base class runs first, and only then is the parameter type checked.
        super.execute(param);

        // A null or wrongly typed param fails instanceof, so the task logs an error and returns
        // with no request, no dialog and no platform callback.
        if (!(param instanceof QuickLoginParams)) {
            QCLog.e(TAG, "Run quick_login_task with "
                    + "unknown parameters");
            return;
        }

        // 强转参数
        final QuickLoginParams qlParams = (QuickLoginParams) param;
        String bodyString;
        try {
            // 组合参数
            JSONObject requestBody = new JSONObject();
            requestBody.put("token", qlParams.token);
            requestBody.put("carrier", qlParams.carrier);
            if (!TextUtils.isEmpty(qlParams.code)) {
                requestBody.put("code", qlParams.code);
            }
            // If kGameId is missing or not numeric, parseInt throws NumberFormatException. The
            // catch below turns that into a failure callback before any dialog or request.
            final int gameId = Integer.parseInt(
                    GameConfig.getValue("kGameId"));
            requestBody.put("game_id", gameId);
            requestBody.put("os", "android");
            // The version field is omitted when no app version name is stored.
            String version = ConfigManager.getGlobalConfig().getGameVersion();
            if (!TextUtils.isEmpty(version)) {
                requestBody.put("version", version);
            }
            // The body is serialized once for this attempt. A timeout retry calls execute again
            // and rebuilds it from the same params.
            bodyString = requestBody.toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the body reports failure through the platform callback
            // right away. No loading dialog has been shown yet, so there is nothing to dismiss.
            QCPlatformEx.getInstance().callback(2, -2, "{}");
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<>();
            String msg = "一键登录失败：" + e.getLocalizedMessage();
            log.put("message", msg);
            log.put("level", "error");
            // The log carries seconds under timestamp and milliseconds under time, so 12345678 ms
            // becomes "12345" and "12345678".
            log.put("timestamp", timestamp / 1000 + "");
            log.put("time", timestamp + "");
            log.put("event", "login");
            log.put("event_status", "-2");
            log.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(log);
            return;
        }

        // headers
        String deviceId = DeviceInfo.getInstance().getDevId();
        // headers stays null when there is neither a device id nor a channel mark, and null is
        // then passed to the request as is.
        HashMap<String, String> headers = null;
        if (null != deviceId) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", deviceId);
        }

        String mark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(mark)) {
            // The map is created on demand here because the device id branch may not have built
            // it.
            if (null == headers) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", mark);
        }

        QCLog.e("tag--- > ", ServerUrls.phoneLoginPath2);
        // 发送网络请求
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());
        // send
        new HttpRequest().request(
                ServerUrls.buildUrls(ServerUrls.phoneLoginPath2),
                headers,
                bodyString,
                HttpUtil.Method.POST,
                new QuickLoginCallback(this, param),
                true);
    }

    /**
     * An inner class, so it can call the enclosing task's getActivity and insertOrUpdateAccount.
     * It also keeps explicit task and params references, which the timeout retry and the nested
     * runnables use.
     */
    class QuickLoginCallback implements HttpUtil.Callback {

        final QuickLoginTask task;

        final Object params;

        QuickLoginCallback(QuickLoginTask task, Object params) {
            this.task = task;
            this.params = params;
        }

        @Override
        public void onSuccess(String response) {
            // The activity is read once and used to dismiss the dialog and look up the failure
            // string. The runnables read it again later through callback.task.
            final Activity activity = getActivity();

            String msg = activity.getString(R.string.qc_sdk_quick_login_connect_failed);
            // A null response is treated as an unreachable server: the dialog is dismissed, the
            // connect-failed message is shown, and an info-level log is added.
            if (null == response) {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                QCPlatformEx.getInstance().dialogToMessage(
                        getActivity(),
                        msg,
                        new ServerUnreachableRunnable(this));
                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> log = new LinkedHashMap<>();
                log.put("message", "一键登录失败，无法连接服务器");
                log.put("level", "info");
                log.put("timestamp", timestamp / 1000 + "");
                log.put("time", timestamp + "");
                log.put("event", "login");
                log.put("event_status", "-2");
                log.put("http_url", ServerUrls.phoneLoginPath2);
                QCPlatformEx.getInstance().addSlsLog(log);
                return;
            }

            try {
                JSONObject responseMessage = new JSONObject(response);
                final int code = responseMessage.getInt("code");
                // A code field other than 200 is a server-side rejection, even when the HTTP call
                // itself succeeded.
                if (200 != code) {
                    QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                    // If message is missing, getString throws, and control goes to the
                    // JSONException branch, which reports failure without a message dialog.
                    String message = responseMessage.getString("message");
                    JSONObject result = new JSONObject();
                    result.put("code", code);
                    // The code and message in result are what the 401 path later returns to the
                    // platform callback.
                    result.put("message", message);
                    QCPlatformEx.getInstance().dialogToMessage(
                            getActivity(),
                            message,
                            new ErrorResponseRunnable(this, code, result));
                    long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> log = new LinkedHashMap<>();
                    // The whole raw response is logged so that the server's code and message are
                    // kept.
                    log.put("message", response);
                    log.put("level", "info");
                    log.put("timestamp", timestamp / 1000 + "");
                    log.put("time", timestamp + "");
                    log.put("event", "login");
                    log.put("event_status", "-2");
                    log.put("http_url", ServerUrls.phoneLoginPath2);
                    QCPlatformEx.getInstance().addSlsLog(log);
                    return;
                }
                // 解析 json
                JSONObject data = responseMessage.getJSONObject("data");
                // A missing access_token or expire_at throws JSONException, and nothing is saved
                // in that case.
                String accessToken = data.getString("access_token");
                long tokenExpire = data.getLong("expire_at");

                // 保存数据到 SQLite
                insertOrUpdateAccount(
                        accessToken,
                        tokenExpire);
                // 更新设置 login_type
                LocalPrefs.getInstance().putString(
                        "last_login_type",
                        String.valueOf(4));

                // 尝试刷新token
                RefreshTokenTask.RefreshTokenParams refreshParams =
                        new RefreshTokenTask.RefreshTokenParams();
                // The token and expiry just saved are handed to the refresh task, with login state
                // 4 to match the stored login_type.
                refreshParams.info.setAccessToken(accessToken, tokenExpire);
                refreshParams.info.setLoginState(4);
                // The dispatch passes the initialType inherited from the base task. The loading
                // dialog is not dismissed on this path here.
                TaskDispatcher.getInstance().dispatch(
                        null,
                        TaskType.RefreshToken,
                        refreshParams,
                        initialType);
            } catch (JSONException ex) {
                ex.printStackTrace();
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                // A malformed success body reports failure through the platform callback directly,
                // with no message dialog.
                QCPlatformEx.getInstance().callback(2, -2, "{}");
                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> log = new LinkedHashMap<>();
                log.put("message", "一键登录失败");
                log.put("level", "error");
                log.put("timestamp", timestamp / 1000 + "");
                log.put("time", timestamp + "");
                log.put("event", "login");
                log.put("event_status", "-2");
                log.put("stack", ex.getLocalizedMessage());
                QCPlatformEx.getInstance().addSlsLog(log);
            }
        }

        @Override
        public void onError(int errno, String message, Exception ex) {
            // Dismissed first, so a timeout retry can show the dialog again in execute.
            QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
            QCSdkToolkit.printHttpError(TAG, errno, message, ex);
            // A timeout reruns execute with the same params, rebuilding body and headers. No
            // dialog or log is produced for the timed-out attempt.
            if (ex instanceof TimeoutException) {
                // 重新执行本任务
                task.execute(params);
                return;
            }
            // 推送 sdk 事件到 log server
            String msg = getActivity().getString(R.string.qc_sdk_quick_login_connect_failed);
            // Errors other than a timeout show the connect-failed message and add a warn-level
            // log.
            QCPlatformEx.getInstance().dialogToMessage(
                    getActivity(),
                    msg,
                    new NetworkErrorRunnable(this));
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> log = new LinkedHashMap<>();
            log.put("message", "一键登录失败，网络异常");
            log.put("level", "warn");
            log.put("timestamp", timestamp / 1000 + "");
            log.put("time", timestamp + "");
            log.put("event", "login");
            log.put("event_status", "-2");
            log.put("http_url", ServerUrls.phoneLoginPath2);
            QCPlatformEx.getInstance().addSlsLog(log);
        }

        /**
         * Runs when given to the message dialog for a null response, and passes the UI work to
         * runOnUIThread.
         */
        class ServerUnreachableRunnable implements Runnable {

            final QuickLoginCallback callback;

            ServerUnreachableRunnable(QuickLoginCallback callback) {
                this.callback = callback;
            }

            class ServerUnreachableUiRunnable implements Runnable {

                final ServerUnreachableRunnable parent;

                ServerUnreachableUiRunnable(ServerUnreachableRunnable parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    // The activity is read from the task when this runs, not the one captured in
                    // onSuccess. stopLoading is called only if it is not finishing and is a
                    // QuickLoginAuthActivity.
                    if (!callback.task.getActivity().isFinishing()
                            && callback.task.getActivity() instanceof QuickLoginAuthActivity) {
                        ((QuickLoginAuthActivity) callback.task.getActivity()).stopLoading();
                    }
                    // The failure callback is made whether or not the loading state was stopped.
                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                }
            }

            @Override
            public void run() {
                CtxUtil.runOnUIThread(new ServerUnreachableUiRunnable(this));
            }
        }

        /**
         * Carries the server code and error body so that the UI step can treat an expired session
         * on its own.
         */
        class ErrorResponseRunnable implements Runnable {

            final QuickLoginCallback callback;

            final int code;

            final JSONObject errorBody;

            ErrorResponseRunnable(
                    QuickLoginCallback callback,
                    int code,
                    JSONObject errorBody) {
                this.callback = callback;
                this.code = code;
                this.errorBody = errorBody;
            }

            class ErrorResponseUiRunnable implements Runnable {

                final ErrorResponseRunnable parent;

                ErrorResponseUiRunnable(ErrorResponseRunnable parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    // A 401 logs the account out, returns the server's code and message instead of
                    // an empty object, and skips stopLoading.
                    if (401 == parent.code) {
                        // 登录态过期
                        AccountManager.getInstance().manualLogout();
                        QCPlatformEx.getInstance().callback(
                                2,
                                -2,
                                parent.errorBody.toString());
                        return;
                    }
                    if (!callback.task.getActivity().isFinishing()
                            && callback.task.getActivity() instanceof QuickLoginAuthActivity) {
                        ((QuickLoginAuthActivity) callback.task.getActivity()).stopLoading();
                    }
                    // Any other rejection code returns an empty JSON object, so the server message
                    // goes only to the dialog and the log.
                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                }
            }

            @Override
            public void run() {
                CtxUtil.runOnUIThread(new ErrorResponseUiRunnable(this));
            }
        }

        /**
         * Given to the message dialog for non-timeout network errors. It follows the same
         * UI-thread pattern as the null-response case.
         */
        class NetworkErrorRunnable implements Runnable {

            final QuickLoginCallback callback;

            NetworkErrorRunnable(QuickLoginCallback callback) {
                this.callback = callback;
            }

            class NetworkErrorUiRunnable implements Runnable {

                final NetworkErrorRunnable parent;

                NetworkErrorUiRunnable(NetworkErrorRunnable parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    // As in the other runnables, the task's current activity is checked before
                    // stopLoading, so a finishing or different activity is left alone.
                    if (!callback.task.getActivity().isFinishing()
                            && callback.task.getActivity() instanceof QuickLoginAuthActivity) {
                        ((QuickLoginAuthActivity) callback.task.getActivity()).stopLoading();
                    }
                    // Failure is reported even when no auth screen was found to stop.
                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                }
            }

            @Override
            public void run() {
                CtxUtil.runOnUIThread(new NetworkErrorUiRunnable(this));
            }
        }
    }
}
