/*
 * Singleton that runs the SDK's login, logout, saved-account list and payment start, and reports
 * each result to the game through QCPlatformEx.callback with a matching addSlsLog entry. Each
 * login entry point first reuses an unexpired UserSession in its own login state through
 * handleLoginResult, and otherwise hands off to LoginPluginManager, the quick-login delegate or
 * the login dialog. doLogin picks among token login, a silent replay of the stored last login
 * type, guest auto-login and the dialog. The "last_login_type" preference is the shared state: the
 * logout paths and markAccountLogin write it, and doLogin and silentLogin read it. Payment goes
 * from preparePayment through PayOrderCallback to a pay dialog, or through a chain of runnables
 * that ends in reportPayFailure, while payByChannel turns channel delegate results into callback
 * type 4.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.PayDialogActivity;
import com.privirix.qcsdk.activity.PayNewDialogActivity;
import com.privirix.qcsdk.activity.PayPluginDialogActivity;
import com.privirix.qcsdk.activity.QCBaseActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.core.AlipayDelegate;
import com.privirix.qcsdk.core.RefreshTokenTask;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.core.WechatPayDelegate;
import com.privirix.qcsdk.plugin.DataDelegate;
import com.privirix.qcsdk.plugin.LoginPluginManager;
import com.privirix.qcsdk.plugin.PluginDelegate;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.service.HeartBeatServiceManager;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.ExtraParams;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.LocalPrefs;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.QrCodeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, reached through getInstance, holds the in-memory list of saved accounts and
 * the retry counter for the pay config request. No method here guards the list, so callers must
 * not change it from several threads at once.
 */
public class AccountManager {

    public boolean loggingIn = false;

    /** Attempts of a request that keeps timing out, the pay config's and the token refresh's. */
    public static final int NETWORK_MAX_RETRY_TIMES = 3;
    /** Timed-out pay config requests of the payment under way. */
    private int payConfigRetry = 0;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and never creates a
     * second instance.
     */
    private static AccountManager instance = new AccountManager();

    /**
     * Replaced by a fresh list on every loadAccounts call. The indices used by getAccount and
     * removeAccountAt follow the row order of the cursor that filled it.
     */
    private List<LoginAccount> accounts = new ArrayList<LoginAccount>();

    /**
     * Account name and password pair read from one row of the plugin's account store.
     */
    public class LoginAccount {
        public String account;
        public String password;

        LoginAccount(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (this == obj) return true;

            if (obj instanceof LoginAccount) {
                LoginAccount lobj = (LoginAccount)obj;
                // Both fields must match. The receiver's own fields must be non-null, because
                // equals is called on them directly.
                return this.account.equals(lobj.account) && this.password.equals(lobj.password);
            }

            return false;
        }
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public void cancelPluginLogin() {
        LoginPluginManager.cancelLogin();
    }

    /**
     * Ends the customer-service and local session first, then stores the type that the next
     * doLogin reads. A stored 6 makes doLogin skip guest auto-login, and 1 to 4 are replayed by
     * silentLogin.
     */
    public void setLastLoginType(int loginType) {
        CustomerServiceManager.getInstance().logout();
        UserSession.getInstance().reset();
        LocalPrefs.getInstance().putString("last_login_type", String.valueOf(loginType));
    }

    /**
     * Synchronized, so concurrent login results reach the game one at a time. A null session sends
     * callback type 2 with the given code and "{}". With a session, code 0 also shows the welcome
     * toast, reloads saved accounts and starts the heartbeat. After that, the session JSON goes
     * out with the original code, even when that code is non-zero. A session whose JSON is null is
     * reported with -2 instead.
     */
    public synchronized void handleLoginResult(final int code, UserSession session) {
        if (null == session) {
            QCPlatformEx.getInstance().callback(2, code, "{}");
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<String, String>();
            logMap.put("message", "获取到的当前账号信息为空");
            logMap.put("level", "info");
            logMap.put("timestamp", "" + (timestamp/1000));
            logMap.put("time", "" + timestamp);
            logMap.put("event", "login");
            logMap.put("event_status", "" + code);
            QCPlatformEx.getInstance().addSlsLog(logMap);
            return;
        }

        if (0 == code) {
            String userName = session.getOpenId();
            // Only sessions of type 2 with a non-empty open id get the localized guest label
            // prefixed. An open id of "1234" is shown as that label followed by "1234".
            if (session.getType() == 2 && !TextUtils.isEmpty(userName)) {
                String tran = CtxUtil.getLocalizedString(R.string.qc_sdk_guest);
                userName = tran + userName;
            }
            QCPlatformEx.getInstance().welcomeToastMessage(userName + "," + CtxUtil.getLocalizedString(R.string.qc_sdk_login_success_tip));
            // Reloads so that an account saved during this login shows up in getAccount and
            // getAccountCount.
            loadAccounts(CtxUtil.getAppContext());
            // The heartbeat is started only from the main process, so a secondary process does not
            // run a second one.
            if (CtxUtil.isMainProcess(CtxUtil.getAppContext())) {
                HeartBeatServiceManager.getInstance().startHeartBeat(CtxUtil.getAppContext());
            }
        }

        final JSONObject loginJson = session.toJson();
        if (loginJson != null) {
            // The game callback is sent before the worker thread starts, so the game gets its
            // result without waiting for the logging or the customer-service update.
            QCPlatformEx.getInstance().callback(2, code, loginJson.toString());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    Map<String, String> logMap = new LinkedHashMap<String, String>();
                    logMap.put("message", "登录成功回调loginCallback：" + loginJson.toString());
                    logMap.put("level", "info");
                    logMap.put("timestamp", "" + (timestamp / 1000));
                    logMap.put("time", "" + timestamp);
                    logMap.put("event", "login");
                    logMap.put("event_status", "" + code);
                    QCPlatformEx.getInstance().addSlsLog(logMap);

                    CustomerServiceManager.getInstance().setUserInfo(CtxUtil.getAppContext());

                    // The extra parameters are copied into a JSON object only to be logged. A
                    // failure while copying is printed, and whatever was copied so far is still
                    // logged.
                    Map<String, String> params = ExtraParams.getParams();
                    JSONObject jsonObj = new JSONObject();
                    try {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            jsonObj.put(entry.getKey(), entry.getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                    logMap = new LinkedHashMap<String, String>();
                    logMap.put("message", loginJson.toString() + " " + jsonObj.toString());
                    logMap.put("level", "info");
                    logMap.put("timestamp", "" + (timestamp / 1000));
                    logMap.put("time", "" + timestamp);
                    logMap.put("event", "login");
                    logMap.put("event_status", "" + code);
                    QCPlatformEx.getInstance().addSlsLog(logMap);
                }
            }).start();

        } else {
            // Reports -2 whatever code was passed in, because no session data can be handed over.
            QCPlatformEx.getInstance().callback(2, -2, "{}");
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<String, String>();
            logMap.put("message", "登录失败，未获取到登录的用户信息");
            logMap.put("level", "info");
            logMap.put("timestamp", "" + (timestamp/1000));
            logMap.put("time", "" + timestamp);
            logMap.put("event", "login");
            logMap.put("event_status", "-2");
            QCPlatformEx.getInstance().addSlsLog(logMap);
        }
    }

    /**
     * Reuses the current session only when it is in login state 2 with an unexpired token.
     * Otherwise the stored last login type is replayed through the plugin manager. doLogin calls
     * this for guest mode.
     */
    public void autoLogin(Activity activity) {
        UserSession session = UserSession.getInstance();
        if (2 == session.getLoginState() && !session.isTokenExpired()) {
            handleLoginResult(0, session);
            return;
        }

        LoginPluginManager.loginWithLastType(activity);
    }

    /**
     * Two independent checks: request code 450 goes to the quick-login delegate and 455 to the
     * login plugin manager. Any other code is ignored.
     */
    void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (450 == requestCode) {
            YiJianLoginDelegate.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }

        if (455 == requestCode) {
            LoginPluginManager.forwardPermissionResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Stops customer service and the heartbeat at once, but the rest of the cleanup waits until
     * the plugin reports its logout code. The caller's callback then runs first, getting an empty
     * JSON object for code 0 and null for any other code, while the session is still intact.
     */
    public void logoutWithCallback(final Activity activity, final AsyncCallback<JSONObject> callback) {
        CustomerServiceManager.getInstance().logout();
        HeartBeatServiceManager.getInstance().stopHeartBeat(activity);

        AsyncCallback<Integer> delLoginPlugin = new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer code) {
                if (null != callback) {
                    callback.execute((0 == code.intValue()) ? new JSONObject() : null);
                }

                // The session reset, activity teardown and notification removal happen whatever
                // code the plugin returned, so a failed plugin logout still logs the user out
                // locally.
                UserSession.getInstance().reset();
                ActivityUtil.finishAllActivities();

                removeGuestNotification(activity);

                // 6: manual logout
                LocalPrefs.getInstance().putString("last_login_type", String.valueOf(6));

                // Callback type 3 passes on the plugin's own code, not a fixed value.
                QCPlatformEx.getInstance().callback(3, code, "{}");

                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> logMap = new LinkedHashMap<String, String>();
                logMap.put("message", "退出登录");
                logMap.put("level", "info");
                logMap.put("timestamp", "" + (timestamp / 1000));
                logMap.put("time", "" + timestamp);
                logMap.put("event", "logout");
                logMap.put("event_status", "" + code);
                QCPlatformEx.getInstance().addSlsLog(logMap);
            }
        };

        LoginPluginManager.logoutPlugin(UserSession.getInstance(), delLoginPlugin);
    }

    /**
     * Same sequence as logoutWithCallback, except that the given type is stored instead of 6. A
     * type of 1 to 4 lets the next doLogin replay that login silently, and 6 behaves exactly like
     * logoutWithCallback.
     */
    public void logoutWithType(final Activity activity, final AsyncCallback<JSONObject> callback, final int type) {
        CustomerServiceManager.getInstance().logout();
        HeartBeatServiceManager.getInstance().stopHeartBeat(activity);

        AsyncCallback<Integer> delLoginPlugin = new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer code) {
                if (null != callback) {
                    callback.execute((0 == code.intValue()) ? new JSONObject() : null);
                }

                UserSession.getInstance().reset();
                ActivityUtil.finishAllActivities();

                removeGuestNotification(activity);

                LocalPrefs.getInstance().putString("last_login_type", String.valueOf(type));

                QCPlatformEx.getInstance().callback(3, code, "{}");
                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> logMap = new LinkedHashMap<String, String>();
                logMap.put("message", "退出登录");
                logMap.put("level", "info");
                logMap.put("timestamp", "" + (timestamp / 1000));
                logMap.put("time", "" + timestamp);
                logMap.put("event", "logout");
                logMap.put("event_status", "" + code);
                QCPlatformEx.getInstance().addSlsLog(logMap);
            }
        };

        LoginPluginManager.logoutPlugin(UserSession.getInstance(), delLoginPlugin);
    }

    /**
     * Sends the bearer token, plus the device id and channel mark when they exist, and passes
     * three alternative pay config URLs to HttpRequest. params must be JSON with a "price" field.
     * Otherwise the method returns without a loading dialog or any callback to the game. The raw
     * params string is handed to PayOrderCallback, which reuses it for retries and failure
     * reports.
     */
    public void preparePayment(Activity activity, final String params) {
        UserSession session = UserSession.getInstance();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", session.getBearerToken());

        {
            String value = DeviceInfo.getInstance().getDevId();
            if (null != value) {
                headers.put("X-Device-Id", value);
            }
        }

        {
            String value = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(value)) {
                headers.put("X-Channel-Mark", value);
            }
        }

        // The array is local and is rewritten in place below, so every call, retries included,
        // starts from the unpriced base URLs.
        String[] urls = {ServerUrls.payConfigUrl, ServerUrls.thirdBaseUrl + "/v3/pay/config", ServerUrls.fourthBaseUrl + "/v3/pay/config"};
        try {
            JSONObject jsonObject = new JSONObject(params);
            // The price string is read as an exact decimal and scaled to cents; any fraction of a
            // cent is dropped, so "19.99" becomes 1999 and "6.5" 650. The same value is appended
            // to every URL, giving for example "...?price=650".
            int price = new BigDecimal(jsonObject.getString("price")).movePointRight(2).intValue();

            for (int i = 0; i < urls.length; i++) {
                urls[i] = urls[i] + "?price=" + price;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The loading dialog appears only after the URLs are built, so the early return above
        // leaves no dialog to dismiss. PayOrderCallback dismisses it on both outcomes.
        QCPlatformEx.getInstance().showLoadingDialog(activity);
        new HttpRequest().request(urls, headers, null, HttpUtil.Method.GET, new PayOrderCallback(this, activity, params), true);
    }

    /**
     * Reuses the session only when it is in login state 3 with an unexpired token. Otherwise the
     * account login is left to the plugin manager.
     */
    public void loginWithAccount(Activity activity, String account, String password) {
        UserSession session = UserSession.getInstance();
        if (3 == session.getLoginState() && !session.isTokenExpired()) {
            handleLoginResult(0, session);
            return;
        }

        LoginPluginManager.loginWithAccount(activity, account, password);
    }

    /**
     * Posts the phone number and channel as JSON. Unlike the payment calls it sends no
     * Authorization header. The callback gets the response's "data" object on code 200 and null on
     * every failure, including a JSON error while the body is built.
     */
    public void sendSmsCode(final Activity activity, String phoneNumber, final String channel, final AsyncCallback<JSONObject> callback) {
        final String params;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mobile", phoneNumber);
            // The "channel" field carries the channel argument, which parseResponse also compares
            // with "register".
            jsonObject.put("channel", channel);
            params = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != callback) {
                callback.execute(null);
            }
            return;
        }

        HashMap<String, String> headers = new HashMap<>();

        {
            String value = DeviceInfo.getInstance().getDevId();
            if (null != value) {
                headers.put("X-Device-Id", value);
            }
        }

        {
            String value = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(value)) {
                headers.put("X-Channel-Mark", value);
            }
        }

        QCPlatformEx.getInstance().showLoadingDialog(activity);
        new HttpRequest().request(new String[] {
                ServerUrls.sendSmsUrl,
                ServerUrls.thirdBaseUrl + "/v3/send/sms",
                ServerUrls.fourthBaseUrl + "/v3/send/sms"
            }, headers, params, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onError(int code, String errMsg, Exception exception) {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                QCSdkToolkit.printHttpError("QCAccountManager", code, errMsg, exception);
                QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_register_fetchsms_failed), new Runnable() {
                    @Override
                    public void run() {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != callback) {
                                    callback.execute(null);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                // parseResponse decides when this runnable fires: after the failure dialog when
                // the response is null, straight away for most non-200 codes and for JSON errors,
                // or from the "go to login" button when a registration number is already taken.
                JSONObject jsonObject = parseResponse(activity, channel, response, R.string.qc_sdk_register_fetchsms_failed, new Runnable() {
                    @Override
                    public void run() {
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Always tells the caller null first, then parses the response
                                // again to decide whether to open the login dialog. For example,
                                // channel "register" with code 409 and data.is_register 1 opens
                                // it, with isBackState set to true.
                                try {
                                    if (null != callback) {
                                        callback.execute(null);
                                    }

                                    if (null != response) {
                                        JSONObject jsonObject = new JSONObject(response);
                                        int code = jsonObject.getInt("code");
                                        JSONObject dataObject = jsonObject.optJSONObject("data");

                                        if (200 != code) {
                                            int isInterface = 0;
                                            if (null != dataObject) {
                                                isInterface = dataObject.optInt("is_register", 0);
                                            }

                                            if ("register".equals(channel) && 1 == isInterface) {
                                                Intent intentLoginDialog = new Intent(activity, NormalLoginDialogActivity.class);
                                                intentLoginDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intentLoginDialog.putExtra("serviceEnabled", true);
                                                intentLoginDialog.putExtra("isBackState", true);
                                                ActivityUtil.startBaseActivity(activity, intentLoginDialog, 0);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                // parseResponse returns null for every failure, and also for code 200 without a
                // "data" object. In that case the callback is not invoked at all.
                if (null == jsonObject) return;
                if (null != callback) {
                    callback.execute(jsonObject);
                }
            }
        }, true);
    }

    /**
     * Starts a channel payment with no extra callback, so the result reaches the game only through
     * callback type 4.
     */
    public void pay(Activity activity, String payType, JSONObject params) {
        payByChannel(activity, payType, params, null);
    }

    /**
     * Posts to the UI thread. A payType other than "alipay" or "wechat" does nothing and calls
     * back nobody. The order must carry productId and gameOrderId, because a missing one throws
     * inside the result handler, which is caught and printed, and then nothing is reported.
     */
    public void payByChannel(final Activity activity, final String payType, final JSONObject order, final AsyncCallback<JSONObject> callback) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                switch (payType) {
                case "alipay":
                    {
                        AlipayDelegate ad = AlipayDelegate.getInstance();
                        ad.initHandler(activity);
                        // The outer callback is handed to the delegate as well. The anonymous
                        // handler only builds the game result from the delegate's JSON string.
                        ad.requestPreorder(activity, order, new AsyncCallback<String>() {
                            @Override
                            public void execute(String jsonStr) {
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                    jsonObject.put("price", order.optString("price"));
                                    jsonObject.put("productDesc", order.optString("productDesc"));
                                    jsonObject.put("channel", "alipay");
                                    jsonObject.put("productId", order.getString("productId"));
                                    jsonObject.put("gameOrderId", order.getString("gameOrderId"));
                                    jsonObject.put("extra", order.optString("extra", ""));

                                    // Status "1" maps to 0, "2" to -1 and "0" to -2. Any other
                                    // status also leaves 0. For example, status "2" gives -1: the
                                    // game gets no callback, activities stay open, and the log
                                    // still records -1.
                                    String status = jsonObject.getString("status");
                                    int errCode = 0;
                                    if (!status.equals("1")) {
                                        if (status.equals("2")) {
                                            errCode = -1;
                                        } else if (status.equals("0")) {
                                            errCode = -2;
                                        }
                                    }

                                    if (-1 != errCode) {
                                        QCPlatformEx.getInstance().callback(4, errCode, jsonObject.toString());
                                        ActivityUtil.finishAllActivities();
                                    }

                                    // Only an errCode of 0 is reported as a purchase.
                                    // Cancellations (-2) reach the game but not the purchase
                                    // report.
                                    if (0 == errCode) {
                                        DataDelegate.getInstance().reportPurchase(jsonObject);
                                    }

                                    long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                                    Map<String, String> logMap = new LinkedHashMap<String, String>();
                                    logMap.put("message", jsonObject.toString());
                                    logMap.put("level", "info");
                                    logMap.put("timestamp", "" + (timestamp/1000));
                                    logMap.put("time", "" + timestamp);
                                    logMap.put("event", "pay");
                                    logMap.put("event_status", "" + errCode);
                                    QCPlatformEx.getInstance().addSlsLog(logMap);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, callback);
                    }
                    break;

                case "wechat":
                    {
                        WechatPayDelegate wd = WechatPayDelegate.getInstance();
                        wd.init();
                        wd.pay(activity, order, new AsyncCallback<String>() {
                            @Override
                            public void execute(String jsonStr) {
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonStr);
                                    jsonObject.put("price", order.optString("price"));
                                    jsonObject.put("productDesc", order.optString("productDesc"));
                                    // The result names the channel "wxpay" even though the payType
                                    // that selects this branch is "wechat".
                                    jsonObject.put("channel", "wxpay");
                                    jsonObject.put("productId", order.getString("productId"));
                                    jsonObject.put("gameOrderId", order.getString("gameOrderId"));
                                    jsonObject.put("extra", order.optString("extra", ""));

                                    String status = jsonObject.getString("status");
                                    int errCode = 0;
                                    if (!status.equals("1")) {
                                        if (status.equals("2")) {
                                            errCode = -1;
                                        } else if (status.equals("0")) {
                                            errCode = -2;
                                        }
                                    }

                                    if (-1 != errCode) {
                                        QCPlatformEx.getInstance().callback(4, errCode, jsonObject.toString());
                                        ActivityUtil.finishAllActivities();
                                    }

                                    if (0 == errCode) {
                                        DataDelegate.getInstance().reportPurchase(jsonObject);
                                    }

                                    long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                                    Map<String, String> logMap = new LinkedHashMap<String, String>();
                                    logMap.put("message", jsonObject.toString());
                                    logMap.put("level", "info");
                                    logMap.put("timestamp", "" + (timestamp/1000));
                                    logMap.put("time", "" + timestamp);
                                    logMap.put("event", "pay");
                                    logMap.put("event_status", "" + errCode);
                                    QCPlatformEx.getInstance().addSlsLog(logMap);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, callback);
                    }
                    break;
                }
            }
        });
    }

    /**
     * Synchronized with handleLoginResult and silentLogin. The steps go in a fixed order: token
     * login when show is true and the plugin reports an inner context with a token; then a silent
     * replay; then guest auto-login unless the user logged out manually; then, with one login type
     * or fewer, the login dialog; otherwise quick login when enabled and available, and failing
     * that the dialog.
     */
    synchronized void doLogin(Activity activity, boolean show) {
        if (show && PluginDelegate.getInstance().isClassFound) {
            boolean inner = PluginDelegate.getInstance().isInner(activity.getApplicationContext());
            if (inner) {
                String joDongToken = PluginDelegate.getInstance().getUserToken(activity.getApplicationContext());
                if (!TextUtils.isEmpty(joDongToken)) {
                    QCLog.i("QCAccountManager", "JoDong Inner, to JoDong login");
                    QCLog.d("QCAccountManager", "JoDong Inner, JoDong login Token received");
                    // The old session is ended with show false, so the game gets no logout
                    // callback just before the token login.
                    performLogout(activity, false);
                    // Both TokenCallback's error path and its fallback path call doLogin again
                    // with show false. That skips this branch, so a failing token cannot loop.
                    QrCodeUtil.loginWithToken(activity, joDongToken, new TokenCallback(this, activity));
                    return;
                }
            }
        }

        // silentLogin returns true once it has handled the login, either by reporting the live
        // session or by handing off a replay. The remaining steps run only when nothing was
        // replayed.
        if (silentLogin(activity)) return;

        boolean manualLogout = false;
        String loginType = LocalPrefs.getInstance().getString("last_login_type");
        QCLog.i("QCAccountManager", "login: loginType=" + loginType);
        if (null != loginType){
            try {
                int last_login_type = Integer.parseInt(loginType);
                if (6 == last_login_type) {
                    manualLogout = true;
                    QCLog.i("QCAccountManager", "login: manualLogout");
                }
            } catch (NumberFormatException e) {
                // An unparsable stored type is replaced with "0" so that later reads parse. The
                // login itself carries on without treating it as a manual logout.
                LocalPrefs.getInstance().putString("last_login_type", String.valueOf(0));
            }
        }

        // Guest auto-login needs login mode 2 in the global config, guest enabled in the remote
        // config, and a stored type other than 6.
        if (2 == ConfigManager.getGlobalConfig().getLoginMode()
            && ConfigManager.getInstance().getRemoteConfig().isGuest()
            && !manualLogout) {
            autoLogin(activity);
            return;
        }

        // With one login type or none there is nothing to choose between, so the dialog is shown
        // even when quick login is enabled.
        if (QCBaseActivity.getLoginTypeCount() <= 1) {
            Intent intentLoginDialog = new Intent(activity, NormalLoginDialogActivity.class);
            intentLoginDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentLoginDialog.putExtra("serviceEnabled", true);
            intentLoginDialog.putExtra("isBackState", false);
            ActivityUtil.startBaseActivity(activity, intentLoginDialog, 0);
            return;
        } else if (ConfigManager.getInstance().getRemoteConfig().isQuickLoginEnabled() &&
                ConfigManager.getGlobalConfig().isYiJianEnabled() && !YiJianLoginDelegate.getInstance().isUnavailable()) {
            AccountManager.getInstance().quickLogin(activity);
            return;
        }

        Intent intentLoginDialog = new Intent(activity, NormalLoginDialogActivity.class);
        intentLoginDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentLoginDialog.putExtra("serviceEnabled", true);
        intentLoginDialog.putExtra("isBackState", false);
        ActivityUtil.startBaseActivity(activity, intentLoginDialog, 0);
    }

    /**
     * The list is replaced before the query, so a null or empty cursor leaves it empty rather than
     * stale. Each row must have "account" and "password" columns, because getColumnIndexOrThrow
     * throws for a missing column.
     */
    void loadAccounts(Context context) {
        accounts = new ArrayList<LoginAccount>();

        Cursor cursor = LoginPluginManager.queryAccounts(context);
        if (null == cursor) return;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        do {
            String account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
            String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
            accounts.add(new LoginAccount(account, password));
        } while(cursor.moveToNext());

        cursor.close();
    }

    /**
     * Checks a scanned order with GET on checkOrderUrl followed by the game id, then "?" and the
     * encoded trade_no. The callback is only ever called with true: when code is 200 and
     * data.order.out_trade_no is non-empty. Every other outcome is logged or printed, and the
     * callback is never called.
     */
    public void queryPayOrder(String tradeNo, final AsyncCallback<Boolean> callback) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", UserSession.getInstance().getBearerToken());

        {
            String value = DeviceInfo.getInstance().getDevId();
            if (null != value) {
                headers.put("X-Device-Id", value);
            }
        }

        {
            String value = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(value)) {
                headers.put("X-Channel-Mark", value);
            }
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("trade_no", tradeNo);
        final String query = QCSdkToolkit.generateUrlParams(params);

        String url = ServerUrls.checkOrderUrl + GameConfig.getValue("kGameId");
        // For a tradeNo of "T1", the request goes to checkOrderUrl plus the game id, then "?" and
        // the query that generateUrlParams builds from trade_no.
        String requestUrl = String.format("%s?%s", url, query);

        new HttpRequest().request(new String[]{requestUrl}, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback() {
            @Override
            public void onError(int i, String s, Exception exception) {
                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> logMap = new LinkedHashMap<String, String>();
                logMap.put("message", "errCode: " + i + ", errMsg: " + s);
                logMap.put("level", "info");
                logMap.put("timestamp", "" + (timestamp/1000));
                logMap.put("time", "" + timestamp);
                logMap.put("event", "pay");
                logMap.put("event_status", "扫码支付订单查询失败");
                QCPlatformEx.getInstance().addSlsLog(logMap);

                QCSdkToolkit.printHttpError("QCAccountManager", i, s, exception);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    if (null == response) {
                        long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> logMap = new LinkedHashMap<String, String>();
                        logMap.put("message", "服务端返回： " + "null");
                        logMap.put("level", "info");
                        logMap.put("timestamp", "" + (timestamp/1000));
                        logMap.put("time", "" + timestamp);
                        logMap.put("event", "pay");
                        logMap.put("event_status", "扫码支付订单查询失败");
                        QCPlatformEx.getInstance().addSlsLog(logMap);

                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (200 == code) {
                        long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> logMap = new LinkedHashMap<String, String>();
                        logMap.put("message", jsonObject.toString());
                        logMap.put("level", "info");
                        logMap.put("timestamp", "" + (timestamp/1000));
                        logMap.put("time", "" + timestamp);
                        logMap.put("event", "pay");
                        logMap.put("event_status", "扫码支付订单查询");
                        QCPlatformEx.getInstance().addSlsLog(logMap);

                        // A missing "data" or "order" object throws JSONException, which the catch
                        // below only prints, so the callback stays silent.
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONObject tradeObject = dataObject.getJSONObject("order");

                        String outTradeNo = tradeObject.getString("out_trade_no");
                        if (!TextUtils.isEmpty(outTradeNo)) {
                            if (null != callback) {
                                callback.execute(true);
                            }
                        }
                    } else {
                        long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> logMap = new LinkedHashMap<String, String>();
                        logMap.put("message", "服务端返回： " + response);
                        logMap.put("level", "info");
                        logMap.put("timestamp", "" + (timestamp/1000));
                        logMap.put("time", "" + timestamp);
                        logMap.put("event", "pay");
                        logMap.put("event_status", "扫码支付订单查询失败");
                        QCPlatformEx.getInstance().addSlsLog(logMap);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the list that loadAccounts filled. An index outside 0 to getAccountCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public LoginAccount getAccount(int i) {
        return accounts.get(i);
    }

    /**
     * Empties the in-memory list that getAccount and getAccountCount read, then calls
     * removeCurrentAccount.
     */
    public void clearAccounts() {
        this.accounts.clear();
        removeCurrentAccount();
    }

    /**
     * Posts to the activity's UI thread. The message takes the remaining guest time divided by 60
     * with integer division, so 330 is shown as 5. Tapping the notification opens the
     * register-and-bind dialog, and its id is the one removeGuestNotification clears.
     */
    public void showGuestNotification(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String notifictionTitle = activity.getString(R.string.qc_sdk_guest_notice);
                String notificationMsg = String.format(Locale.getDefault(), activity.getString(R.string.qc_sdk_guest_play_time), QCPlatformEx.getInstance().getGuestTimeLeft() / 60);
                Intent i = new Intent(activity, RegisterBindDialogActivity.class);
                ActivityUtil.sendNotification(activity,
                    "com.privirix.qcsdk.guest.alert",
                    notifictionTitle,
                    notifictionTitle,
                    notificationMsg,
                    i,
                    454,
                    SDKPubConst.ID_GuestNotification);
            }
        });
    }

    /**
     * Reuses the session only when it is in login state 1 with an unexpired token. Otherwise the
     * password login is left to the plugin manager.
     */
    public void loginWithPassword(Activity activity, String account, String password) {
        UserSession session = UserSession.getInstance();
        if (1 == session.getLoginState() && !session.isTokenExpired()) {
            handleLoginResult(0, session);
            return;
        }

        LoginPluginManager.loginWithPassword(activity, account, password);
    }

    /**
     * Stores type 5 only when both a last account and a last password are saved. silentLogin does
     * not replay 5, and doLogin does not treat it as a manual logout. The plugin's account state
     * is cleared either way.
     */
    public void markAccountLogin(Context context) {
        String account = LocalPrefs.getInstance().getString("last_account");
        String password = LocalPrefs.getInstance().getString("last_password");
        if (null != account && null != password) {
            LocalPrefs.getInstance().putString("last_login_type", String.valueOf(5));
        }

        LoginPluginManager.clearAccountsState(context);
    }

    /**
     * Removes only the first entry whose name matches, from both the list and the plugin store.
     * With no match, neither is touched.
     */
    public void removeAccount(String acctName) {
        for (int i = 0; i < accounts.size(); ++i) {
            if (accounts.get(i).account.equals(acctName)) {
                accounts.remove(i);
                LoginPluginManager.removeAccount(CtxUtil.getAppContext(), acctName);
                return;
            }
        }
    }

    public void stopPluginServices() {
        LoginPluginManager.stopServices();
    }

    /**
     * ArrayList.remove throws for an index out of range. Otherwise the removed entry's name is
     * also deleted from the plugin store.
     */
    public void removeAccountAt(int i) {
        LoginAccount user = accounts.remove(i);
        if (null != user) {
            LoginPluginManager.removeAccount(CtxUtil.getAppContext(), user.account);
        }
    }

    /**
     * Reuses the session only when it is in login state 4 with an unexpired token. A new quick
     * login starts only while the delegate's window is not showing, so repeated calls during a
     * login just log and return.
     */
    public void quickLogin(Activity activity) {
        UserSession session = UserSession.getInstance();
        if (4 == session.getLoginState() && !session.isTokenExpired()) {
            handleLoginResult(0, session);
            return;
        }

        if (!YiJianLoginDelegate.getInstance().isActivityShow()) {
            YiJianLoginDelegate.getInstance().setIsActivityClose();
            YiJianLoginDelegate.getInstance().login(activity);
        } else {
            QCLog.i("QCAccountManager", "quickLogin  is loading ");
        }
    }

    /**
     * Ends the session locally without a plugin logout, heartbeat stop or game callback. Storing 6
     * keeps doLogin from starting guest auto-login afterwards.
     */
    public void manualLogout() {
        CustomerServiceManager.getInstance().logout();
        UserSession.getInstance().reset();
        LocalPrefs.getInstance().putString("last_login_type", String.valueOf(6));
    }

    public void removeGuestNotification(Activity activity) {
        ActivityUtil.removeNotification(activity, SDKPubConst.ID_GuestNotification);
    }

    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Returns the "data" object only for code 200, and that can be null when the field is absent.
     * A null response shows the dialog for resId and runs onClickListener when it is dismissed. A
     * resId of 0 returns null without running the listener. JSON errors, including a missing
     * "code" or, on a non-200 reply, a missing "message", run the listener straight away.
     */
    private JSONObject parseResponse(final Activity activity, final String channel, final String response, int resId, final Runnable onClickListener) {
        if (null == response) {
            if (0 != resId) {
                final String title = CtxUtil.getLocalizedString(resId);
                QCPlatformEx.getInstance().dialogToMessage(activity, title, onClickListener);
            }
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            JSONObject dataObject = jsonObject.optJSONObject("data");

            if (200 != code) {
                int is_register = 0;

                if (null != dataObject) {
                    is_register = dataObject.optInt("is_register", 0);
                }

                final String msg = jsonObject.getString("message");
                // When registration fails because the number is already registered, the user gets
                // a confirm dialog. Its "go to login" button runs onClickListener, and cancel does
                // nothing.
                if ("register".equals(channel) && 1 == is_register) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog goes to the given activity if it is still alive, else to
                            // the current activity, else to the dispatcher's fallback activity.
                            // The pay tip and token paths use the same order.
                            Activity localActivity = activity;
                            if (null == localActivity || localActivity.isFinishing()) {
                                localActivity = ActivityUtil.getCurrentActivity();
                            }

                            Activity displayActivity;
                            if (null == localActivity || localActivity.isFinishing()) {
                                displayActivity = TaskDispatcher.getInstance().getFallbackActivity();
                            } else {
                                displayActivity = localActivity;
                            }

                            AlertDialogBuilder builder = AlertDialogBuilder.create(
                                displayActivity,
                                CtxUtil.getLocalizedString(R.string.qc_sdk_reminder),
                                msg);
                            builder
                                .setPositiveButton(CtxUtil.getLocalizedString(R.string.qc_sdk_go_to_login), onClickListener)
                                .setNegativeButton(CtxUtil.getLocalizedString(R.string.qc_sdk_cancel), new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                })
                                .show();
                        }
                    });
                } else {
                    QCPlatformEx.getInstance().toastMessageCenter(msg);

                    // Code 401 also runs the full platform logout, before the listener runs.
                    if (401 == code) {
                        QCPlatform.getInstance().logout();
                    }

                    if (null != onClickListener) {
                        onClickListener.run();
                    }
                }
                return null;
            }

            return dataObject;
        } catch (JSONException e) {
            e.printStackTrace();

            if (null != onClickListener) {
                onClickListener.run();
            }
        }

        return null;
    }

    /**
     * A full local logout that sends the logout callback with code 0.
     */
    public void logout(Activity activity) {
        performLogout(activity, true);
    }

    /**
     * Removes the saved account named by the empty string, if there is one, from both the list and
     * the store.
     */
    public void removeCurrentAccount() {
        removeAccount("");
    }

    /**
     * The steps go in order: customer service, heartbeat, session reset, activity teardown, guest
     * notification. Unlike logoutWithCallback, it neither calls the plugin logout nor changes
     * last_login_type. With show false the game hears nothing, which lets doLogin switch sessions
     * without a logout callback.
     */
    private void performLogout(final Activity activity, final boolean show) {
        CustomerServiceManager.getInstance().logout();
        HeartBeatServiceManager.getInstance().stopHeartBeat(activity);
        UserSession.getInstance().reset();

        ActivityUtil.finishAllActivities();

        removeGuestNotification(activity);

        if (show) {
            QCPlatformEx.getInstance().callback(3, 0, "{}");
            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<String, String>();
            logMap.put("message", "退出登录");
            logMap.put("level", "info");
            logMap.put("timestamp", "" + (timestamp/1000));
            logMap.put("time", "" + timestamp);
            logMap.put("event", "logout");
            logMap.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(logMap);
        }
    }

    private synchronized boolean silentLogin(Activity activity) {
        // A non-zero login state with an unexpired token is reported as a successful login
        // straight away. An expired token goes on to the replay below, which refreshes it.
        if (0 != UserSession.getInstance().getLoginState() && !UserSession.getInstance().isTokenExpired()) {
            QCLog.i("QCAccountManager", "silentLogin: getLoginType =" + UserSession.getInstance().getLoginState());

            handleLoginResult(0, UserSession.getInstance());
            return true;
        }

        // The replay reads the stored type. Null gives false. An unparsable value is reset to "0"
        // and gives false. Types 1 to 4 return whatever the plugin manager returns. Every other
        // value, for example 0, 5 or 6, gives false, so doLogin goes on to its later steps.
        int last_login_type = 0;
        String loginType = LocalPrefs.getInstance().getString("last_login_type");
        QCLog.i("QCAccountManager", "silentLogin: loginType=" + loginType);
        if (null == loginType) return false;
        try {
            last_login_type = Integer.parseInt(loginType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            LocalPrefs.getInstance().putString("last_login_type", String.valueOf(0));
            return false;
        }

        switch (last_login_type) {
        case 1:
        case 2:
        case 3:
        case 4:
            {
                return LoginPluginManager.loginWithType(activity, last_login_type);
            }
        }

        return false;
    }

    /**
     * Handles the pay config response. It keeps the activity for its dialogs, and the raw params
     * string so that retries and failure reports use the same order.
     */
    private class PayOrderCallback implements HttpUtil.Callback {
        final AccountManager accountManager;
        final Activity activity;
        final String params;

        PayOrderCallback(final AccountManager accountManager, final Activity activity, final String params) {
            this.accountManager = accountManager;
            this.activity = activity;
            this.params = params;
        }

        @Override
        public void onError(int i, String s, Exception exception) {
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            QCSdkToolkit.printHttpError("QCAccountManager", i, s, exception);

            // A timeout reissues the whole preorder request with the same params, showing the
            // loading dialog again, up to NETWORK_MAX_RETRY_TIMES attempts. Other errors, and the
            // last timeout, show a dialog and, once it is dismissed, report a failed payment.
            if (exception instanceof TimeoutException && ++accountManager.payConfigRetry < NETWORK_MAX_RETRY_TIMES) {
                accountManager.preparePayment(activity, params);
            } else {
                // Reset here and on success, so each new payment starts counting from zero.
                // Traced: the first and second timeouts raise the counter to 1 and 2 and retry,
                // and the third reaches 3 and fails.
                accountManager.payConfigRetry = 0;
                final String errMsg2 = activity.getString(R.string.qc_sdk_errcode_preorder_fail2);
                activity.runOnUiThread(new PayFailDialogRunnable(this, errMsg2));
            }
        }

        @Override
        public void onSuccess(final String data) {
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            accountManager.payConfigRetry = 0;

            final String errMsg2 = activity.getString(R.string.qc_sdk_errcode_preorder_fail2);
            // A null body is logged at once, and the game gets callback 4 with -2 and "{}" only
            // after the dialog is dismissed.
            if (null == data) {
                QCPlatformEx.getInstance().dialogToMessage(activity, errMsg2, new PayCancelRunnable(this));

                long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> logMap = new LinkedHashMap<String, String>();
                logMap.put("message", "下单失败，无法连接服务器。");
                logMap.put("level", "info");
                logMap.put("timestamp", "" + (timestamp/1000));
                logMap.put("time", "" + timestamp);
                logMap.put("event", "pay");
                logMap.put("event_status", "-2");
                QCPlatformEx.getInstance().addSlsLog(logMap);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt("code");
                // A non-200 code shows the server's title, message and button text, each of the
                // first two falling back to a localized string. Pressing the button reports a
                // failed payment. A missing "message" throws and goes to the generic failure
                // dialog instead.
                if (200 != code) {
                    String title = jsonObject.optString("title", CtxUtil.getLocalizedString(R.string.qc_sdk_pay));
                    String buttonText = jsonObject.optString("button", CtxUtil.getLocalizedString(R.string.qc_sdk_confirm));
                    String message = jsonObject.getString("message");
                    CtxUtil.runOnUIThread(new PayTipDialogRunnable(this, title, message, buttonText));
                    return;
                }

                QCLog.i("QCAccountManager", "onSuccess: " + data);

                JSONObject dataObject = jsonObject.getJSONObject("data");
                // In the plugin's inner context, the hints are read with optString, so a missing
                // one becomes an empty string instead of failing the payment.
                if (PluginDelegate.getInstance().isClassFound) {
                    boolean inner = PluginDelegate.getInstance().isInner(activity.getApplicationContext());
                    if (inner) {
                        QCLog.i("QCAccountManager", "JoDong Inner, start JoDong pay");

                        Intent intentPayDialog = new Intent();
                        intentPayDialog.setClass(activity, PayPluginDialogActivity.class);
                        intentPayDialog.putExtra("params", params);
                        intentPayDialog.putExtra("alipayHint", dataObject.optString("alipay", ""));
                        intentPayDialog.putExtra("wechatHint", dataObject.optString("wechat", ""));
                        intentPayDialog.putExtra("pcreditHint", dataObject.optString("pcredit", ""));
                        intentPayDialog.putExtra("isBackState", false);
                        ActivityUtil.startBaseActivity(activity, intentPayDialog, 0);
                        return;
                    }
                }

                Intent intentPayDialog = new Intent();
                Class<?> cls;
                // The remote config's pay flag chooses between the newer and the older pay dialog.
                // Both get the same extras.
                if (ConfigManager.getInstance().getRemoteConfig().isPayEnabled()) {
                    cls = PayNewDialogActivity.class;
                } else {
                    cls = PayDialogActivity.class;
                }
                intentPayDialog.setClass(activity, cls);
                intentPayDialog.putExtra("params", params);
                // The regular pay dialog requires all three hints. A missing one is caught below
                // and reported as a failed payment.
                intentPayDialog.putExtra("alipayHint", dataObject.getString("alipay"));
                intentPayDialog.putExtra("wechatHint", dataObject.getString("wechat"));
                intentPayDialog.putExtra("pcreditHint", dataObject.getString("pcredit"));
                intentPayDialog.putExtra("isBackState", false);
                ActivityUtil.startBaseActivity(activity, intentPayDialog, 0);
            } catch (JSONException e) {
                e.printStackTrace();
                activity.runOnUiThread(new PayFailDialogRunnable(this, errMsg2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a failed-payment result with status "0" and an empty channel from the original
     * params, then sends callback 4 with -2. params must parse and carry a productId, or the
     * JSONException is printed and nothing is sent. Unlike the channel results, this one has no
     * gameOrderId.
     */
    private void reportPayFailure(String params) {
        try {
            JSONObject paramObject = new JSONObject(params);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("price", paramObject.optString("price"));
            jsonObject.put("productDesc", paramObject.optString("productDesc"));
            jsonObject.put("status", "0");
            jsonObject.put("channel", "");
            jsonObject.put("extra", paramObject.optString("extra", ""));
            jsonObject.put("productId", paramObject.getString("productId"));

            QCPlatformEx.getInstance().callback(4, -2, jsonObject.toString());

            long timestamp = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> logMap = new LinkedHashMap<String, String>();
            logMap.put("message", jsonObject.toString());
            logMap.put("level", "info");
            logMap.put("timestamp", "" + (timestamp/1000));
            logMap.put("time", "" + timestamp);
            logMap.put("event", "pay");
            logMap.put("event_status", "-2");
            QCPlatformEx.getInstance().addSlsLog(logMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First link of the failure chain: it shows the message dialog on the callback's activity.
     * When the dialog is dismissed, PayFailPostRunnable runs, then PayFailReportRunnable, which
     * calls reportPayFailure with the stored params.
     */
    private class PayFailDialogRunnable implements Runnable {
        final PayOrderCallback payOrderCallback;
        final String message;

        PayFailDialogRunnable(final PayOrderCallback payOrderCallback, final String message) {
            this.payOrderCallback = payOrderCallback;
            this.message = message;
        }

        @Override
        public void run() {
            QCPlatformEx.getInstance().dialogToMessage(payOrderCallback.activity, message, new PayFailPostRunnable(this));
        }
    }

    /**
     * Posts the report to the UI thread once the failure dialog closes. It keeps its predecessor
     * so the last link can reach the PayOrderCallback.
     */
    private class PayFailPostRunnable implements Runnable {
        final PayFailDialogRunnable failDialog;

        PayFailPostRunnable(PayFailDialogRunnable failDialog) {
            this.failDialog = failDialog;
        }

        @Override
        public void run() {
            CtxUtil.runOnUIThread(new PayFailReportRunnable(this));
        }
    }

    /**
     * Follows the links back to the PayOrderCallback and reports the failure with the params of
     * the order that failed.
     */
    private class PayFailReportRunnable implements Runnable {
        final PayFailPostRunnable postRunnable;

        PayFailReportRunnable(final PayFailPostRunnable postRunnable) {
            this.postRunnable = postRunnable;
        }

        @Override
        public void run() {
            PayOrderCallback payOrderCallback = postRunnable.failDialog.payOrderCallback;
            payOrderCallback.accountManager.reportPayFailure(payOrderCallback.params);
        }
    }

    /**
     * Runs when the dialog for a null pay config reply closes, and posts a plain cancellation to
     * the UI thread.
     */
    private class PayCancelRunnable implements Runnable {
        final PayOrderCallback payOrderCallback;

        PayCancelRunnable(final PayOrderCallback payOrderCallback) {
            this.payOrderCallback = payOrderCallback;
        }

        @Override
        public void run() {
            CtxUtil.runOnUIThread(new PayCancelReportRunnable(this));
        }
    }

    /**
     * Sends callback 4 with -2 and an empty JSON object, with none of the order fields that
     * reportPayFailure includes.
     */
    private class PayCancelReportRunnable implements Runnable {
        final PayCancelRunnable cancelRunnable;

        PayCancelReportRunnable(final PayCancelRunnable cancelRunnable) {
            this.cancelRunnable = cancelRunnable;
        }

        @Override
        public void run() {
            QCPlatformEx.getInstance().callback(4, -2, "{}");
        }
    }

    /**
     * Shows the server's tip on the first live activity, as parseResponse does. It has only one
     * button, and pressing it runs PayTipRetryRunnable.
     */
    private class PayTipDialogRunnable implements Runnable {
        final PayOrderCallback payOrderCallback;
        final String title;
        final String message;
        final String buttonText;

        PayTipDialogRunnable(final PayOrderCallback payOrderCallback, final String title, final String message, final String buttonText) {
            this.payOrderCallback = payOrderCallback;
            this.title = title;
            this.message = message;
            this.buttonText = buttonText;
        }

        @Override
        public void run() {
            Activity localActivity = payOrderCallback.activity;
            if (null == localActivity || localActivity.isFinishing()) {
                localActivity = ActivityUtil.getCurrentActivity();
            }

            Activity displayActivity;
            if (null == localActivity || localActivity.isFinishing()) {
                displayActivity = TaskDispatcher.getInstance().getFallbackActivity();
            } else {
                displayActivity = localActivity;
            }

            AlertDialogBuilder builder = AlertDialogBuilder.create(
                displayActivity,
                title,
                message);
            builder
                .setPositiveButton(buttonText, new PayTipRetryRunnable(this))
                .show();
        }
    }

    /**
     * Reports the payment as failed when the tip dialog's button is pressed. It does not reissue
     * the request.
     */
    private class PayTipRetryRunnable implements Runnable {
        final PayTipDialogRunnable tipDialog;

        PayTipRetryRunnable(final PayTipDialogRunnable tipDialog) {
            this.tipDialog = tipDialog;
        }

        @Override
        public void run() {
            PayOrderCallback payOrderCallback = tipDialog.payOrderCallback;
            payOrderCallback.accountManager.reportPayFailure(payOrderCallback.params);
        }
    }

    /**
     * Handles the token login started from doLogin. A network error closes the loading dialog and
     * falls back to doLogin with show false.
     */
    private class TokenCallback implements HttpUtil.Callback {
        final AccountManager accountManager;
        final Activity activity;

        TokenCallback(AccountManager accountManager, Activity activity) {
            this.accountManager = accountManager;
            this.activity = activity;
        }

        @Override
        public void onError(int errCode, String errMsg, Exception exception) {
            QCSdkToolkit.printHttpError("QCAccountManager", errCode, errMsg, exception);
            QCPlatformEx.getInstance().dismissLoadingDialog(activity);
            accountManager.doLogin(activity, false);
        }

        @Override
        public void onSuccess(final String response) {
            if (null == response) {
                CtxUtil.runOnUIThread(new TokenLoginRunnable(this, null));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                // getJSONObject throws when "data" is missing. The catch below then takes the same
                // fallback as a null response.
                JSONObject dataObject = jsonObject.getJSONObject("data");
                // Codes 200 and 404 both hand the data object to TokenLoginRunnable. Any other
                // code shows an alert with data.msg, or the top-level message, and ends there with
                // no further login attempt.
                if (404 != code && 200 != code) {
                    String msg = jsonObject.getString("message");
                    QCLog.w("QCAccountManager", msg);
                    String title = msg;
                    if (null != dataObject) {
                        title = dataObject.optString("msg", msg);
                    }

                    final String finalTitle = title;
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity localActivity = activity;
                            if (null == localActivity || localActivity.isFinishing()) {
                                localActivity = ActivityUtil.getCurrentActivity();
                            }

                            Activity displayActivity;
                            if (null == localActivity || localActivity.isFinishing()) {
                                displayActivity = TaskDispatcher.getInstance().getFallbackActivity();
                            } else {
                                displayActivity = localActivity;
                            }

                            AlertDialogBuilder builder = AlertDialogBuilder.create(
                                displayActivity,
                                CtxUtil.getLocalizedString(R.string.qc_sdk_reminder),
                                finalTitle);
                            builder.setPositiveButton(CtxUtil.getLocalizedString(R.string.qc_sdk_ok), new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                })
                                .show();
                        }
                    });
                    return;
                }

                CtxUtil.runOnUIThread(new TokenLoginRunnable(this, dataObject));
            } catch (JSONException e) {
                e.printStackTrace();

                CtxUtil.runOnUIThread(new TokenLoginRunnable(this, null));
            }
        }
    }

    /**
     * With token data, it compares expire_at in seconds with the current time in seconds. For
     * example, expire_at 1000 against 999000 ms (999 s) is still valid, so it queries user info
     * with a new session in state 7. A token that has expired is refreshed instead. Missing fields
     * only close the loading dialog. Null data closes it and falls back to doLogin with show
     * false.
     */
    private class TokenLoginRunnable implements Runnable {
        final TokenCallback tokenCallback;
        final JSONObject response;

        TokenLoginRunnable(TokenCallback tokenCallback, JSONObject response) {
            this.tokenCallback = tokenCallback;
            this.response = response;
        }

        @Override
        public void run() {
            if (null != response) {
                try {
                    String access_token = response.getString("access_token");
                    long expire_at = response.getLong("expire_at");
                    if (expire_at > System.currentTimeMillis() / 1000) {
                        UserSession session = new UserSession();
                        session.setAccessToken(access_token, expire_at);
                        session.setLoginState(7);
                        TaskDispatcher.getInstance().dispatch(tokenCallback.activity, BaseTask.TaskType.QueryUserInfo, session, BaseTask.TaskType.SilentLogin);
                    } else {
                        RefreshTokenTask.RefreshTokenParams refreshTokenParams = new RefreshTokenTask.RefreshTokenParams();
                        refreshTokenParams.account = null;
                        refreshTokenParams.info.setAccessToken(access_token, expire_at);
                        refreshTokenParams.info.setLoginState(7);
                        TaskDispatcher.getInstance().dispatch(tokenCallback.activity, BaseTask.TaskType.RefreshToken, refreshTokenParams, BaseTask.TaskType.SilentLogin);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    QCPlatformEx.getInstance().dismissLoadingDialog(tokenCallback.activity);
                }
                return;
            }

            QCPlatformEx.getInstance().dismissLoadingDialog(tokenCallback.activity);
            tokenCallback.accountManager.doLogin(tokenCallback.activity, false);
        }
    }
}
