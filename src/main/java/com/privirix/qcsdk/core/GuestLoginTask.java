/*
 * Asks the server to create a guest account, then logs into it by password. execute sends a POST
 * with no body, plus device and channel headers when they are present. On a server code of 200,
 * the returned account and password are saved to the local qclogin table and to a file in storage,
 * last_login_type is set to "2", and a PwdLogin task is dispatched with loginType 2. Failures show
 * a message and call callback(2, -2, "{}"). No loading dialog is shown by this task.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.AccountDatabase;
import com.privirix.qcsdk.util.EncryptUtil;
import com.privirix.qcsdk.util.FileUtil;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建游客账号
 */
public class GuestLoginTask extends BaseTask {
    private static final String TAG = "TaskCreateGuest";

    /**
     * Sets the inherited fallbackType to PwdLogin.
     */
    public GuestLoginTask() {
        fallbackType = TaskType.PwdLogin;
    }

    @Override
    void execute(Object params) {
        super.execute(params);

        String devId = DeviceInfo.getInstance().getDevId();
        HashMap<String, String> headers = null;
        // TextUtils.isEmpty drops an empty device id as well as a null one.
        if (!TextUtils.isEmpty(devId)) {
            headers = new HashMap<>();
            headers.put("X-Device-Id", devId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("X-Channel-Mark", channelMark);
        }

        HttpRequest request = new HttpRequest();
        // The body is null because the server generates the credentials.
        request.request(new String[]{
                ServerUrls.guestUrl,
                ServerUrls.thirdBaseUrl + "/v3/guest",
                ServerUrls.fourthBaseUrl + "/v3/guest"
        }, headers, null, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errMessage, Exception e) {
                // On a network error, the callback runs on the UI thread after the user dismisses
                // the failure message.
                QCSdkToolkit.printHttpError(TAG, code, errMessage, e);

                QCPlatformEx.getInstance().dialogToMessage(
                        getActivity(),
                        CtxUtil.getLocalizedString(R.string.qc_sdk_login_create_guest_failed),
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
            }

            @Override
            public void onSuccess(String respContent) {
                final Activity activity = getActivity();
                // The failure string is read from the activity, so this line needs getActivity()
                // to return an activity.
                final String requestFailedStr = activity.getString(R.string.qc_sdk_login_create_guest_failed);

                if (null == respContent) {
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

                    return;
                }

                try {
                    JSONObject respJson = new JSONObject(respContent);
                    // Only a response code of 200 yields credentials; the account and password are
                    // read from data.
                    if (200 == respJson.getInt("code")) {
                        JSONObject data = respJson.getJSONObject("data");
                        String account = data.getString("account");
                        String password = data.getString("password");

                        PwdLoginTask.LoginParams tmpParams = new PwdLoginTask.LoginParams();
                        tmpParams.account = account;
                        tmpParams.password = password;
                        tmpParams.loginType = 2;

                        // 保存到数据库
                        GuestLoginTask.saveGuestToDb(activity, account, password);
                        // 保存到sd卡文件
                        GuestLoginTask.saveGuestToFile(activity, account, password);
                        // 保存登录类型
                        LocalPrefs.getInstance().putString("last_login_type", String.valueOf(2));

                        // 获取到新产生的游客账号后，用密码登录该账号。
                        TaskDispatcher.getInstance().dispatch(null, TaskType.PwdLogin, tmpParams, initialType);
                    } else {
                        // The server's message is shown, but the callback sends "{}" and does not
                        // return the error code.
                        String message = respJson.getString("message");
                        QCPlatformEx.getInstance().dialogToMessage(activity, message, new Runnable() {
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
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                }
            }
        });
    }

    /**
     * Inserts the guest account with login_type 2 and last_login_time 0 only when no row exists
     * for it yet. An existing row is left as it was, including its password. SQL errors are
     * printed and swallowed.
     */
    public static void saveGuestToDb(Activity activity, String account, String password) {
        SQLiteDatabase db = AccountDatabase.getDatabase(activity.getApplicationContext());
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});
        long ts = System.currentTimeMillis();

        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin (account, password, login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{account, password, 2, 0, ts, ts});
                QCLog.d(TAG, "insertOrUpdate: insert new guest account");
            } else {
                QCLog.e(TAG, "Guest account already exist, no need to save a new one");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        cursor.close();
    }

    /**
     * Writes the credentials as a JSON object passed through EncryptUtil.desEncrypt with a fixed
     * key string. For example, the package name com.example.game gives the file
     * com_example_game_guest_account.txt in the PriviRix storage directory. Any exception is
     * printed and ignored.
     */
    public static void saveGuestToFile(Activity activity, String account, String password) {
        try {
            String packageName = activity.getApplicationInfo().packageName;

            String fileName = packageName.replace('.', '_') + "_guest_account.txt";
            String parentPath = FileUtil.getStorageDir(activity, "PriviRix");
            File parentFile = new File(parentPath);
            // If the directory is missing and mkdirs fails, the method returns without writing
            // anything.
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                return;
            }

            String filePath = parentPath + File.separator + fileName;

            JSONObject json = new JSONObject();
            json.put("account", account);
            json.put("password", password);
            String content = EncryptUtil.desEncrypt(json.toString(), "YOUR_KEY");

            FileUtil.writeFile(filePath, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
