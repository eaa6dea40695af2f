package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.CodeLoginTask;
import com.privirix.qcsdk.core.PwdLoginTask;
import com.privirix.qcsdk.core.RefreshTokenTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.service.HeartBeatServiceManager;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已保存账号（qclogin 表）与按登录类型重放登录。Login types: 1 account/password, 2 guest, 3 SMS code,
 * 4 one-click login.
 */
public class LoginPluginManager {
    private static final String TAG = "LoginPluginManager";

    /**
     * Releases the one-click login guard, so that a login after a reset starts afresh.
     */
    public static void cancelLogin() {
        YiJianLoginDelegate.getInstance().setIsActivityClose();
    }

    /**
     * Stops the heartbeat that a login started.
     */
    public static void stopServices() {
        HeartBeatServiceManager.getInstance().stopHeartBeat(CtxUtil.getAppContext());
    }

    /**
     * Replays the stored last_login_type; when that starts nothing, logs in as guest (the saved
     * guest, or a new one).
     */
    public static void loginWithLastType(Activity activity) {
        int type = 0;
        try {
            type = Integer.parseInt(LocalPrefs.getInstance().getString("last_login_type"));
        } catch (NumberFormatException e) {
            QCLog.i(TAG, "loginWithLastType: no usable last login type");
        }
        if (loginWithType(activity, type)) {
            return;
        }
        loginWithType(activity, 2);
    }

    /**
     * Returns true when a login was started. Types 1 and 2 log in again with the saved account and
     * password (type 2 creates a guest when none is saved); types 3 and 4 go on with the saved
     * token. Without a saved account, and for any other type, it returns false.
     */
    public static boolean loginWithType(Activity activity, int type) {
        QCLog.i(TAG, "loginWithType: " + type);
        switch (type) {
            case 1:
            case 2: {
                SQLiteDatabase db = AccountDatabase.getDatabase(activity.getApplicationContext());
                Cursor cursor = db.rawQuery("SELECT account, password FROM qclogin WHERE login_type=? AND account IS NOT NULL"
                        + " AND password IS NOT NULL ORDER BY last_login_time DESC", new Object[]{type});
                String account = null;
                String password = null;
                if (cursor.moveToFirst()) {
                    account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                    password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                }
                cursor.close();

                if (account != null) {
                    PwdLoginTask.LoginParams params = new PwdLoginTask.LoginParams();
                    params.account = account;
                    params.password = password;
                    params.loginType = type;
                    TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.PwdLogin, params, BaseTask.TaskType.SilentLogin);
                    return true;
                }
                if (2 == type) {
                    TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.CreateGuest, null, BaseTask.TaskType.CreateGuest);
                    return true;
                }
                return false;
            }
            case 3:
            case 4: {
                SQLiteDatabase db = AccountDatabase.getDatabase(activity.getApplicationContext());
                Cursor cursor = db.rawQuery("SELECT account, access_token, token_expire FROM qclogin WHERE login_type=?"
                        + " AND access_token IS NOT NULL ORDER BY last_login_time DESC", new Object[]{type});
                RefreshTokenTask.RefreshTokenParams params = null;
                if (cursor.moveToFirst()) {
                    params = new RefreshTokenTask.RefreshTokenParams();
                    // One-click rows have no account; the refresh then updates them by login type.
                    params.account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                    params.info.setAccessToken(cursor.getString(cursor.getColumnIndexOrThrow("access_token")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("token_expire")));
                    params.info.setLoginState(type);
                }
                cursor.close();

                if (params != null) {
                    TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.RefreshToken, params, BaseTask.TaskType.SilentLogin);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * SMS code login: code is the one the player received.
     */
    public static void loginWithAccount(Activity activity, String account, String code) {
        CodeLoginTask.CodeLoginParams params = new CodeLoginTask.CodeLoginParams();
        params.account = account;
        try {
            params.code = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            QCLog.e(TAG, "loginWithAccount: the code is not a number");
            QCPlatformEx.getInstance().callback(2, -2, "{}");
            return;
        }
        TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.CodeLogin, params, BaseTask.TaskType.CodeLogin);
    }

    public static void loginWithPassword(Activity activity, String account, String password) {
        PwdLoginTask.LoginParams params = new PwdLoginTask.LoginParams();
        params.account = account;
        params.password = password;
        params.loginType = 1;
        TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.PwdLogin, params, BaseTask.TaskType.PwdLogin);
    }

    /**
     * Logs the session out on the server and always ends with done: 0 when the server ends the
     * session (200, or 401 for a token it no longer knows) or there is no token, else -2.
     */
    public static void logoutPlugin(UserSession session, final AsyncCallback<Integer> done) {
        if (session == null || TextUtils.isEmpty(session.getAccessToken())) {
            done.execute(0);
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", session.getBearerToken());
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        new HttpRequest().request(new String[]{
                ServerUrls.logoutUrl,
                ServerUrls.thirdBaseUrl + "/v3/loginout",
                ServerUrls.fourthBaseUrl + "/v3/loginout"
        }, headers, null, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                int result = -2;
                if (response != null) {
                    try {
                        int code = new JSONObject(response).getInt("code");
                        if (200 == code || 401 == code) {
                            result = 0;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                done.execute(result);
            }

            @Override
            public void onError(int code, String message, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, message, e);
                done.execute(-2);
            }
        });
    }

    /**
     * Saved accounts with account and password, last used first. The caller closes the cursor;
     * null when the query fails.
     */
    public static Cursor queryAccounts(Context context) {
        try {
            SQLiteDatabase db = AccountDatabase.getDatabase(context.getApplicationContext());
            return db.rawQuery("SELECT account, password FROM qclogin WHERE account IS NOT NULL AND password IS NOT NULL"
                    + " ORDER BY last_login_time DESC", new Object[]{});
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void removeAccount(Context context, String account) {
        try {
            SQLiteDatabase db = AccountDatabase.getDatabase(context.getApplicationContext());
            db.execSQL("DELETE FROM qclogin WHERE account=?", new Object[]{account});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the saved tokens, so that no saved account is logged in again by token.
     */
    public static void clearAccountsState(Context context) {
        try {
            SQLiteDatabase db = AccountDatabase.getDatabase(context.getApplicationContext());
            db.execSQL("UPDATE qclogin SET access_token=NULL, token_expire=0, update_time=?",
                    new Object[]{System.currentTimeMillis()});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This manager requests no permission itself, so a result is only logged.
     */
    public static void forwardPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        QCLog.i(TAG, "forwardPermissionResult: requestCode = " + requestCode);
    }
}
