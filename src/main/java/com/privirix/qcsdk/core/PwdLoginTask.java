/*
 * Sends an account-and-password login request and stores successful logins in the SQLCipher-backed
 * local account table. execute builds the JSON body and the optional device and channel headers,
 * then shows the loading dialog. It then posts the request with a PwdLoginCallback, which calls
 * saveLoginRecord on a 200 response. If the body can't be built, code 2/-2 is reported to the
 * platform callback and logged, and no request is sent.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class PwdLoginTask extends BaseTask {
    static final String kTag = "TaskPwdLogin";

    /**
     * Input to execute. loginType is also written to the stored record and copied into the session
     * or the refresh task. A new instance has a null account and password and type 0.
     */
    public static class LoginParams {
        public String account;
        public String password;
        public int loginType;

        public LoginParams() {
            account = null;
            password = null;
            loginType = 0;
        }
    }

    final void saveLoginRecord(LoginParams params, String accessToken, long expireAt) {
        // Only login types 1 and 2 are stored; any other type, including the default 0, returns
        // without touching the database.
        if (params.loginType != 1 && params.loginType != 2) {
            return;
        }

        // The dispatcher's activity is used only to reach the application context for the
        // database.
        Activity activity = TaskDispatcher.getInstance().getActivity();
        SQLiteDatabase db = AccountDatabase.getDatabase(activity.getApplicationContext());
        // The lookup by account decides between insert and update, so this method keeps one row
        // per account.
        Cursor c = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[] {params.account});

        // One time value fills last_login_time, update_time and, for new rows, create_time.
        long now = System.currentTimeMillis();
        try {
            if (!c.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, login_type, last_login_time, create_time, update_time)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {params.account, params.password, accessToken,
                        expireAt, params.loginType, now, now, now});
                QCLog.d(kTag, "insertOrUpdate: insert new account");
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=?, password=?"
                        + " WHERE account=?", new Object[] {accessToken, expireAt, now, now, params.loginType,
                        params.password, params.account});
                QCLog.d(kTag, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        c.close();
    }

    @Override
    void execute(Object obj) {
        super.execute(obj);
        // A parameter of the wrong type is logged and dropped, with no callback and no dialog.
        if (!(obj instanceof LoginParams)) {
            QCLog.e(kTag, "Run pwd login task with unknown parameters");
            return;
        }

        LoginParams params = (LoginParams)obj;

        String bodyStr = null;
        try {
            JSONObject body = new JSONObject();
            body.put("account", params.account);
            body.put("password", params.password);
            // parseInt throws on a null or non-numeric game id, and that lands in the same catch
            // block as a JSON failure.
            body.put("game_id", Integer.parseInt(GameConfig.getValue("kGameId")));
            bodyStr = body.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the failure paths in PwdLoginCallback, this path passes a null body instead
            // of "{}".
            QCPlatformEx.getInstance().callback(2, -2, null);
            long ts = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<>();
            logMap.put("message", "账号密码登录失败");
            logMap.put("level", "error");
            logMap.put("timestamp", ts / 1000 + "");
            logMap.put("time", ts + "");
            logMap.put("event", "login");
            logMap.put("event_status", "-2");
            logMap.put("stack", e.getLocalizedMessage());
            QCPlatformEx.getInstance().addSlsLog(logMap);
            return;
        }

        // The header map is created only when there is a header to send, so the request gets null
        // when both the device id and the channel mark are absent.
        Map<String, String> extHeaders = null;
        String deviceId = DeviceInfo.getInstance().getDevId();
        if (deviceId != null) {
            extHeaders = new HashMap<>();
            extHeaders.put("X-Device-Id", deviceId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (extHeaders == null) {
                extHeaders = new HashMap<>();
            }
            extHeaders.put("X-Channel-Mark", channelMark);
        }

        // The callback keeps this task so it can reach getActivity, saveLoginRecord and
        // initialType.
        HttpUtil.Callback pwdLoginCallback = new PwdLoginCallback(this, params);

        // show loading dialog
        QCPlatformEx.getInstance().showLoadingDialog(getActivity());

        // send login request
        HttpRequest httpRequest = new HttpRequest();
        // Candidate URLs in order: the configured login URL, then the /v3/login/account path on
        // the third and the fourth base URL.
        String[] bases = new String[] {
                ServerUrls.accountLoginUrl,
                ServerUrls.thirdBaseUrl + "/v3/login/account",
                ServerUrls.fourthBaseUrl + "/v3/login/account",
        };
        httpRequest.request(bases, extHeaders, bodyStr, HttpUtil.Method.POST, pwdLoginCallback, true);
    }
}
