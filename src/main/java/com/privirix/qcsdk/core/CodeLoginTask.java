/*
 * Logs a user in with an account and an SMS verification code, then hands the issued access token
 * to a RefreshToken task. execute builds a JSON body and optional device and channel headers,
 * shows a loading dialog, and posts to three login endpoints through HttpRequest. On a server code
 * of 200, upsertCodeLogin stores the token in the local qclogin table before the follow-up task is
 * dispatched. Every failure branch reports through QCPlatformEx: a message dialog, callback(2, -2,
 * ...) in most branches, and a structured log entry added with addSlsLog.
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

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信登录
 */
public class CodeLoginTask extends BaseTask {
    private static final String TAG = "TaskCodeLogin";

    /**
     * Input expected by execute: the account to log in and the numeric code the user received by
     * SMS.
     */
    public static class CodeLoginParams {
        public String account;
        public int code;
    }

    /**
     * fallbackType is a field inherited from BaseTask; this task sets it to RefreshToken.
     */
    public CodeLoginTask() {
        fallbackType = TaskType.RefreshToken;
    }

    @Override
    void execute(Object params) {
        super.execute(params);

        // A wrong parameter type only writes an error log; no dialog is shown and no callback
        // fires.
        if (!(params instanceof CodeLoginParams)) {
            QCLog.e(TAG, "Run code_login_task with unknown parameters");
            return;
        }

        final CodeLoginParams args = (CodeLoginParams) params;

        String reqContent;
        // game_id comes from the kGameId config value. If that value is missing or not numeric,
        // Integer.parseInt throws and the catch below handles it.
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("account", args.account);
            reqJson.put("code", args.code);
            reqJson.put("game_id", Integer.parseInt(GameConfig.getValue("kGameId")));
            reqContent = reqJson.toString();
        } catch (Exception e) {
            e.printStackTrace();

            // No loading dialog has been shown yet, so this path only reports the failure and logs
            // it.
            QCPlatformEx.getInstance().callback(2, -2, "{}");

            // 短信登录
            long tick = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            // LinkedHashMap keeps the keys in insertion order. timestamp is in seconds and time is
            // in milliseconds, so a tick of 12345678 becomes "12345" and "12345678".
            Map<String, String> dic = new LinkedHashMap<>();
            dic.put("message", "短信登录失败");
            dic.put("level", "error");
            dic.put("timestamp", "" + tick / 1000);
            dic.put("time", "" + tick);
            dic.put("event", "login");
            dic.put("event_status", "-2");
            dic.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(dic);

            return;
        }

        // headers stays null when there is neither a device id nor a channel mark, so the request
        // is then sent without extra headers.
        HashMap<String, String> headers = null;
        String devId = DeviceInfo.getInstance().getDevId();
        if (null != devId) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", devId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            // The map is created lazily here as well, because the device id above may have been
            // null.
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", channelMark);
        }

        // The dialog is opened before the request. Each failure branch below dismisses it, but the
        // success branch leaves it open.
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());

        HttpRequest request = new HttpRequest();
        // The candidate URLs are the configured SMS login URL plus the /v3/login/sms path on two
        // other base URLs.
        request.request(new String[]{
                ServerUrls.smsLoginUrl,
                ServerUrls.thirdBaseUrl + "/v3/login/sms",
                ServerUrls.fourthBaseUrl + "/v3/login/sms"
        }, headers, reqContent, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errMessage, Exception e) {
                // On a network error the dialog is dismissed and a localized failure message is
                // shown. This branch makes no callback.
                QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());

                QCSdkToolkit.printHttpError(TAG, code, errMessage, e);

                QCPlatformEx.getInstance().dialogToMessage(
                        getActivity(), CtxUtil.getLocalizedString(R.string.qc_sdk_login_failed));

                // 短信登录
                long tick = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> dic = new LinkedHashMap<>();
                dic.put("message", "短信登录失败，网络异常");
                dic.put("level", "warn");
                dic.put("timestamp", "" + tick / 1000);
                dic.put("time", "" + tick);
                dic.put("event", "login");
                dic.put("event_status", "-2");
                dic.put("http_url", ServerUrls.smsLoginUrl);
                QCPlatformEx.getInstance().addSlsLog(dic);
            }

            @Override
            public void onSuccess(final String respContent) {
                final Activity activity = getActivity();
                // The failure string is read from the activity, so this line needs getActivity()
                // to return an activity.
                final String requestFailedStr = activity.getString(R.string.qc_sdk_login_sms_login_failed);

                // A null body counts as a failure. The callback runs only after the user dismisses
                // the message, and it is posted to the UI thread.
                if (null == respContent) {

                    QCPlatformEx.getInstance().dismissLoadingDialog(activity);

                    QCPlatformEx.getInstance().dialogToMessage(
                            activity,
                            requestFailedStr,
                            new Runnable() {
                                @Override
                                public void run() {
                                    CtxUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            QCPlatformEx.getInstance().callback(2, -2, "{}");
                                        }
                                    });
                                }
                            });

                    // 短信登录
                    long tick = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> dic = new LinkedHashMap<>();
                    dic.put("message", "短信验证码登录失败，无法连接服务器");
                    dic.put("level", "info");
                    dic.put("timestamp", "" + tick / 1000);
                    dic.put("time", "" + tick);
                    dic.put("event", "login");
                    dic.put("event_status", "-2");
                    dic.put("http_url", ServerUrls.smsLoginUrl);
                    QCPlatformEx.getInstance().addSlsLog(dic);

                    return;
                }

                try {
                    JSONObject respJson = new JSONObject(respContent);
                    // This is the code field inside the response JSON, not the HTTP status.
                    final int code = respJson.getInt("code");
                    // 登陆成功
                    if (200 == code) {
                        JSONObject data = respJson.getJSONObject("data");
                        String accessToken = data.getString("access_token");
                        long tokenExpireAt = data.getLong("expire_at");

                        // 保存到数据库
                        upsertCodeLogin(args.account, accessToken, tokenExpireAt);
                        // 保存登录类型
                        LocalPrefs.getInstance().putString("last_login_type", String.valueOf(3));

                        RefreshTokenTask.RefreshTokenParams refreshTokenParams = new RefreshTokenTask.RefreshTokenParams();
                        refreshTokenParams.account = args.account;
                        refreshTokenParams.info.setAccessToken(accessToken, tokenExpireAt);
                        refreshTokenParams.info.setLoginState(3);
                        TaskDispatcher.getInstance().dispatch(null,
                                TaskType.RefreshToken, refreshTokenParams, initialType);

                    } else {
                        // For any other code the server's message is shown to the user.
                        QCPlatformEx.getInstance().dismissLoadingDialog(activity);

                        final String message = respJson.getString("message");

                        // 401 时把错误码和信息回传给调用方
                        final JSONObject errorBody = new JSONObject();
                        errorBody.put("code", code);
                        errorBody.put("message", message);

                        QCPlatformEx.getInstance().dialogToMessage(
                                activity,
                                message,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        CtxUtil.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (401 == code) {
                                                    AccountManager.getInstance().manualLogout();
                                                    QCPlatformEx.getInstance().callback(2, -2, errorBody.toString());
                                                } else {
                                                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                                                }
                                            }
                                        });
                                    }
                                });

                        // 短信登录
                        long tick = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> dic = new LinkedHashMap<>();
                        // The raw response body is logged so the server's own error details are
                        // kept.
                        dic.put("message", respContent);
                        dic.put("level", "info");
                        dic.put("timestamp", "" + tick / 1000);
                        dic.put("time", "" + tick);
                        dic.put("event", "login");
                        dic.put("event_status", "-2");
                        dic.put("http_url", ServerUrls.smsLoginUrl);
                        QCPlatformEx.getInstance().addSlsLog(dic);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    QCPlatformEx.getInstance().dismissLoadingDialog(activity);

                    QCPlatformEx.getInstance().callback(2, -2, "{}");

                    // 短信登录
                    long tick = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> dic = new LinkedHashMap<>();
                    dic.put("message", "短信登录失败");
                    dic.put("level", "error");
                    dic.put("timestamp", "" + tick / 1000);
                    dic.put("time", "" + tick);
                    dic.put("event", "login");
                    dic.put("event_status", "-2");
                    dic.put("stack", e.getLocalizedMessage());
                    QCPlatformEx.getInstance().addSlsLog(dic);

                }
            }
        }, true);
    }

    /**
     * Inserts or updates the qclogin row matching account, always with login_type 3. An insert
     * sets last_login_time, create_time and update_time all to the same ts. An update replaces the
     * token, the expiry, both times and login_type, and leaves create_time and password as they
     * were.
     */
    private void upsertCodeLogin(String account, String accessToken, long tokenExpireAt) {
        SQLiteDatabase db = AccountDatabase.getDatabase(CtxUtil.getAppContext());
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});
        long ts = System.currentTimeMillis();

        try {
            // When the cursor has no first row, no row exists for this account yet.
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, login_type, access_token, token_expire, last_login_time, create_time, update_time) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{account, 3, accessToken, tokenExpireAt, ts, ts, ts});
                QCLog.d(TAG, "insertOrUpdate: insert new account of code login");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=? WHERE account=?",
                        new Object[]{accessToken, tokenExpireAt, ts, ts, 3, account});
                QCLog.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The cursor is closed only after the insert or update has finished.
        cursor.close();
    }
}
