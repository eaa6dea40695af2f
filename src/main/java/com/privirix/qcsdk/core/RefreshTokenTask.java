/*
 * Refreshes an expired access token. execute checks the session, posts to three refresh URLs with
 * a bearer header plus device and channel headers, and passes the reply to RefreshTokenCallback.
 * On success that callback calls saveAccessToken, which writes the new token to the qclogin table
 * of the SQLCipher database. A token that is still valid skips the request and goes straight to
 * the user info query. The retry counter is shared with the callback.
 */
package com.privirix.qcsdk.core;

import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class RefreshTokenTask extends BaseTask {
    /** Timed-out attempts of the refresh under way; RefreshTokenCallback counts and clears it. */
    int retry = 0;

    public RefreshTokenTask() {
        fallbackType = TaskType.QueryUserInfo;
    }

    void saveAccessToken(RefreshTokenParams params) {

        // Login states 1 to 4 are saved. Any other value only logs a warning and leaves the
        // database unchanged.
        final int loginType = params.info.getLoginState();

        switch (loginType) {
            case 1:
            case 2:
            case 3:
            case 4:
                updateAccessToken(params.account, params.info.getAccessToken(), params.info.getTokenExpire(), loginType);
                break;

            default:
                QCLog.w("TaskRefreshToken", "saveAccessToken: unknown login type " + loginType);
                break;
        }
    }

    private void updateAccessToken(String account, String accessToken, long tokenExpire, int loginType) {

        SQLiteDatabase db = AccountDatabase.getDatabase(CtxUtil.getAppContext());
        // update_time takes the device clock in milliseconds, not the platform calendar used for
        // the log times.
        long timeNow = System.currentTimeMillis();

        try {
            // With an account, only that account's row is updated. Without one, every row with the
            // given login type is updated, which can be more than one row.
            if (account != null) {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE account=?", new Object[]{accessToken, tokenExpire, timeNow, account});
            } else {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE login_type=?", new Object[]{accessToken, tokenExpire, timeNow, loginType});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    void execute(final Object params) {
        super.execute(params);

        if (!(params instanceof RefreshTokenParams)) {
            QCLog.e("TaskRefreshToken", "Run refresh_token_task with unknown parameters");
            // Dismisses the loading dialog but sends no callback.
            QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
            return;
        }

        final RefreshTokenParams refreshParams = (RefreshTokenParams) params;
        if (!refreshParams.info.isTokenExpired()) {
            // An unexpired token needs no request. The dispatch passes a null activity, unlike the
            // dispatch the callback makes after a refresh.
            TaskDispatcher.getInstance().dispatch(null, TaskType.QueryUserInfo, refreshParams.info, initialType);
            return;
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        // The current, expired token authorizes the refresh.
        headers.put("Authorization", refreshParams.info.getBearerToken());

        final String devId = DeviceInfo.getInstance().getDevId();
        // The device and channel headers are added only when their values are present and
        // non-empty.
        if (devId != null) {
            headers.put("X-Device-Id", devId);
        }

        final String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        // The parameters are passed both typed and raw, so a timeout can re-run execute with the
        // same object.
        new HttpRequest().request(
                new String[] {
                        ServerUrls.refreshLoginUrl,
                        ServerUrls.thirdBaseUrl + "/v3/login/refresh",
                        ServerUrls.fourthBaseUrl + "/v3/login/refresh"
                },
                headers,
                null,
                HttpUtil.Method.POST,
                new RefreshTokenCallback(this, refreshParams, params));
    }


    /**
     * Holds the account to update and the session whose token is refreshed. A null account makes
     * the database update match rows by login type instead.
     */
    public static class RefreshTokenParams {
        public String account = null;
        public UserSession info = new UserSession();
    }
}
