/*
 * Wraps the JVerification SDK in a two-phase one-tap login driven through a single shared
 * instance. startLoginActivity checks that the SDK is initialized (starting it through loginInit
 * if not), that the network supports verification and that no flow is already open. It then
 * pre-logins and, on success, opens QuickLoginAuthActivity with the pre-login details. loginAuth
 * later fetches the token and reports every outcome through LoginCallback. The init result and the
 * shown flag are the shared state, and each SDK result is also sent as a log map through
 * QCPlatformEx.addSlsLog.
 */
package com.privirix.qcsdk.plugin.jiguang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the eager instance from getInstance exists, because the constructor is private, so every
 * caller shares the init state and the shown flag.
 */
public class JVerificationImpl {

    /**
     * Receives one of the Status_ constants. The data is a makeCallbackMsg object with msg and
     * code, a token and carrier object on success, or null.
     */
    public interface LoginCallback{
        void loginCallback(int status, JSONObject data);
    }

    private String TAG = "JVerificationImpl";
    /**
     * Status_OK comes only from a loginAuth code 6000, Status_Cancel only from 6002 and
     * Status_Doing only from 6004. Status_FailHint carries a composed user-facing message, and
     * Status_Fail carries the raw SDK text or null.
     */
    public static final int Status_OK = 1;
    public static final int Status_Cancel = 2;
    public static final int Status_Fail = 3;
    public static final int Status_FailHint = 4;
    public static final int Status_Doing = 5;

    private static final JVerificationImpl ourInstance = new JVerificationImpl();
    public static JVerificationImpl getInstance() {
        return ourInstance;
    }
    private JVerificationImpl() {
    }

    /**
     * Starts at 0, becomes 1 on init code 8000 and -1 when init fails. A failing loginInit leaves
     * it unchanged, and startLoginActivity proceeds only when it is 1.
     */
    private int mInitState = 0;
    /**
     * Set true just before preLogin and cleared on any preLogin failure and on every loginAuth
     * result. After a successful preLogin it stays true, which blocks a second flow while the auth
     * activity is open.
     */
    private boolean mIsActivityShow = false;

    /**
     * The flag is read and written only through these synchronized accessors, so the checks in
     * startLoginActivity and the resets in SDK callbacks share the instance monitor.
     */
    public synchronized boolean isActivityShow() {
        return mIsActivityShow;
    }
    public synchronized void setIsActivityShow(boolean show) {
        mIsActivityShow = show;
    }

    /**
     * Initializes the SDK in advance and only records the outcome in mInitState. No login starts
     * and no callback is made.
     */
    public void init(final Activity activity) {
        Log.i(TAG, "------- init-------");
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The SDK is given the application context rather than the activity itself.
                Context ctx = activity.getApplication().getApplicationContext();
                JVerificationInterface.setDebugMode(true);
                final long start = System.currentTimeMillis();
                Log.i(TAG, "------- JVerificationInterface.init-------");
                JVerificationInterface.init(ctx, new RequestCallback<String>() {
                    @Override
                    public void onResult(int code, String result) {
                        // Only code 8000 counts as a successful init, and any other code marks the
                        // state as -1.
                        if (code == 8000) {
                            mInitState = 1;
                            QCLog.i(TAG, "[init] code = " + code + " result = " + result + " consists = " + (System.currentTimeMillis() - start));
                        } else {
                            mInitState = -1;
                            QCLog.e(TAG, "[init] code = " + code + " result = " + result + " consists = " + (System.currentTimeMillis() - start));
                        }
                        // The same time is sent twice: timestamp in whole seconds and time in
                        // milliseconds. For example, millis 12345 gives timestamp "12" and time
                        // "12345".
                        long millis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("message", "一键登录初始化结果result：" + result);
                        map.put("level", "debug");
                        map.put("timestamp", millis / 1000 + "");
                        map.put("time", millis + "");
                        map.put("event", "jverification");
                        map.put("event_status", code + "");
                        QCPlatformEx.getInstance().addSlsLog(map);
                    }
                });
            }
        });
    }

    /**
     * Initializes the SDK as part of a login request. On success it continues straight into
     * startLoginActivity, and on failure it reports to the callback instead of recording -1.
     */
    private void loginInit(final Activity activity, final LoginCallback cb) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context ctx = activity.getApplication().getApplicationContext();
                JVerificationInterface.setDebugMode(true);
                final long start = System.currentTimeMillis();
                JVerificationInterface.init(ctx, new RequestCallback<String>() {
                    @Override
                    public void onResult(int code, String result) {
                        if (code == 8000) {
                            mInitState = 1;
                            QCLog.i(TAG, "[init] code = " + code + " result = " + result + " consists = " + (System.currentTimeMillis() - start));
                            // startLoginActivity checks the init state again, and with mInitState
                            // now 1 it goes on to the pre-login steps.
                            startLoginActivity(activity, cb);
                        } else {
                            QCLog.e(TAG, "[init] code = " + code + " result = " + result + " consists = " + (System.currentTimeMillis() - start));
                            // Codes -997, -996 and -994 pass the SDK's own text with
                            // Status_FailHint. Codes 8004 and 8005 get a localized message built
                            // from two strings. Any other code returns Status_Fail with the raw
                            // result.
                            switch (code) {
                                case -997:
                                case -996:
                                case -994:
                                {
                                    cb.loginCallback(Status_FailHint, makeCallbackMsg(code, result));
                                    break;
                                }
                                case 8004:
                                {
                                    cb.loginCallback(Status_FailHint, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_8004)));
                                    break;
                                }
                                case 8005:
                                {
                                    cb.loginCallback(Status_FailHint, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_8005)));
                                    break;
                                }
                                default:
                                {
                                    cb.loginCallback(Status_Fail, makeCallbackMsg(code, result));
                                    break;
                                }
                            }
                        }
                        long millis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("message", "一键登录初始化结果result：" + result);
                        map.put("level", "debug");
                        map.put("timestamp", millis / 1000 + "");
                        map.put("time", millis + "");
                        map.put("event", "jverification");
                        map.put("event_status", code + "");
                        QCPlatformEx.getInstance().addSlsLog(map);
                    }
                });
            }
        });
    }

    /**
     * Passes straight through to the SDK's check of whether the current network supports
     * verification.
     */
    public boolean checkVerifyEnable(Context context) {
        return JVerificationInterface.checkVerifyEnable(context);
    }

    /**
     * Entry point of the login flow, run on the UI thread. An uninitialized SDK is sent to
     * loginInit, which calls back here after a successful init.
     */
    public synchronized void startLoginActivity(final Activity activity, final LoginCallback cb) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Both the SDK's own flag and the local state must show success, so an init that
                // was started but has not yet answered routes to loginInit.
                if (JVerificationInterface.isInitSuccess() && (mInitState == 1)) {
                    // When the SDK is initialized and the callback is null, the call does nothing.
                    if(cb != null) {
                        // The cache is cleared before the capability check, so the preLogin below
                        // does not reuse an earlier pre-login result.
                        JVerificationInterface.clearPreLoginCache(activity);
                        if (!JVerificationInterface.checkVerifyEnable(activity)) {
                            // Code 2006 is reported for an unsupported network. The method returns
                            // before the shown flag is touched, so a later call can retry.
                            cb.loginCallback(Status_FailHint, makeCallbackMsg(2006, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_authentication_not_supported)));
                            long millis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                            Map<String, String> map = new LinkedHashMap<>();
                            map.put("message", "一键登录：当前网络环境不支持认证");
                            map.put("level", "debug");
                            map.put("timestamp", millis / 1000 + "");
                            map.put("time", millis + "");
                            map.put("event", "jverification");
                            map.put("event_status", "" + 2006);
                            QCPlatformEx.getInstance().addSlsLog(map);
                            return;
                        }
                        // A second call while a flow is open only logs a warning and never invokes
                        // its callback.
                        if (!isActivityShow()) {
                            setIsActivityShow(true);
                            // The loading dialog stays up until the preLogin result arrives, and
                            // that result dismisses it before any branch runs.
                            QCPlatformEx.getInstance().showLoadingDialog(activity);
                            // The pre-login waits at most 5000 ms.
                            JVerificationInterface.preLogin(activity, 5000, new PreLoginListener() {
                                @Override
                                public void onResult(final int code, final String content, String operator, String securityNum, JSONObject operatorReturn) {
                                    QCLog.i(TAG, "[" + code + "]message=" + content + ",securityNum=" + securityNum + ",operatorReturn=" + operatorReturn);
                                    QCPlatformEx.getInstance().dismissLoadingDialog(activity);
                                    switch (code) {
                                        // On 7000 the shown flag stays true, and the pre-login
                                        // code, content, operator and security number are passed
                                        // to the auth activity as extras.
                                        case 7000: {
                                            QCLog.i(TAG, "onResult: preLogin Success");
                                            Intent intent = new Intent(activity, QuickLoginAuthActivity.class);
                                            // The new-task flag is set on the intent before it is
                                            // started.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("code", code);
                                            intent.putExtra("content", content);
                                            intent.putExtra("operator", operator);
                                            intent.putExtra("securityNum", securityNum);
                                            ActivityUtil.startBaseActivity(activity, intent, 0);
                                            break;
                                        }
                                        // A failed pre-login (7001) reuses the 6001 error text.
                                        // Like every failure branch, it clears the shown flag so
                                        // the user can try again.
                                        case 7001: {
                                            setIsActivityShow(false);
                                            QCLog.e(TAG, "onResult: preLogin failed");
                                            cb.loginCallback(Status_FailHint, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_6001)));
                                            break;
                                        }
                                        case 7002: {
                                            setIsActivityShow(false);
                                            QCLog.e(TAG, "onResult: preLogin requesting, please try again later");
                                            cb.loginCallback(Status_FailHint, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_7002)));
                                            break;
                                        }
                                        // Any other code returns Status_Fail with the SDK's
                                        // content as the message.
                                        default: {
                                            setIsActivityShow(false);
                                            cb.loginCallback(Status_Fail, makeCallbackMsg(code, content));
                                            break;
                                        }
                                    }
                                    // The log records the security number and the operator along
                                    // with the content.
                                    long millis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                                    Map<String, String> map = new LinkedHashMap<>();
                                    map.put("message", "一键登录preLogin结果content：" + content + ", operator=" + operator + ", securityNum=" + securityNum);
                                    map.put("level", "debug");
                                    map.put("timestamp", millis / 1000 + "");
                                    map.put("time", millis + "");
                                    map.put("event", "jverification");
                                    map.put("event_status", code + "");
                                    QCPlatformEx.getInstance().addSlsLog(map);
                                }
                            });
                        } else {
                            QCLog.w(TAG, "startLoginActivity: LoginActivity already showed");
                        }
                    }
                } else {
                    loginInit(activity, cb);
                }
            }
        });
    }

    /**
     * Second phase: requests the login token and maps each result code to a callback status.
     */
    public synchronized void loginAuth(final Activity activity, final LoginCallback cb) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The token request waits at most 10000 ms.
                JVerificationInterface.loginAuth(activity, 10000, new VerifyListener() {
                    @Override
                    public void onResult(final int code, final String content, String operator, JSONObject operatorReturn) {
                        // The flag is cleared on every result. This includes 6005 and 6006, where
                        // the reset lets the restarted startLoginActivity pass its shown-flag
                        // guard.
                        setIsActivityShow(false);
                        // on success content is the login token, keep it out of the logs
                        String logContent = code == 6000 ? "***" : content;
                        QCLog.i(TAG, "[" + code + "]message=" + logContent + ", operator=" + operator + ", operatorReturn=" + operatorReturn);
                        switch (code) {
                            case 6000: {
                                QCLog.i(TAG, "onResult: loginSuccess");
                                // If building the token object fails, the caller gets Status_Fail
                                // with null data instead of a token.
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("token", content);
                                    obj.put("carrier", operator);
                                    cb.loginCallback(Status_OK, obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    cb.loginCallback(Status_Fail, null);
                                }
                                break;
                            }
                            case 6001: {
                                QCLog.e(TAG, "onResult: loginError");
                                cb.loginCallback(Status_FailHint, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_6001)));
                                break;
                            }
                            case 6002: {
                                QCLog.i(TAG, "onResult: loginCancel");
                                // A cancel carries no data.
                                cb.loginCallback(Status_Cancel, null);
                                break;
                            }
                            case 6004: {
                                // Code 6004 is reported as Status_Doing rather than as a failure.
                                cb.loginCallback(Status_Doing, makeCallbackMsg(code, activity.getString(R.string.qc_sdk_quick_login) + activity.getString(R.string.qc_sdk_quick_login_error_6004)));
                                break;
                            }
                            // Codes 6005 and 6006 close the open auth activity and run the whole
                            // flow again. The callback is not invoked here, so it only hears the
                            // outcome of the new attempt.
                            case 6005:
                            case 6006: {
                                dismissLoginAuthActivity();
                                startLoginActivity(activity, cb);
                                break;
                            }
                            default: {
                                cb.loginCallback(Status_Fail, makeCallbackMsg(code, content));
                                break;
                            }
                        }
                        // The log uses the masked content, so a successful token never reaches
                        // this log either.
                        long millis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                        Map<String, String> map = new LinkedHashMap<>();
                        map.put("message", "一键登录loginAuth结果content：" + logContent + ", operator=" + operator);
                        map.put("level", "debug");
                        map.put("timestamp", millis / 1000 + "");
                        map.put("time", millis + "");
                        map.put("event", "jverification");
                        map.put("event_status", code + "");
                        QCPlatformEx.getInstance().addSlsLog(map);
                    }
                });
            }
        });
    }

    /**
     * Builds the failure payload. For example, code 7002 with msg "X" gives
     * {"msg":"X","code":7002}. It returns null if the JSON put throws.
     */
    private JSONObject makeCallbackMsg(int code, String msg) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("msg", msg);
            obj.put("code", code);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only dismisses the loading dialog, passing null for the activity. Any exception is printed
     * and swallowed, so closing never fails for the caller.
     */
    synchronized void closeActivity() {
        try {
            QCPlatformEx.getInstance().dismissLoadingDialog(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the running QuickLoginAuthActivity, if one is found, unless it is already
     * finishing. This method is used before the flow restarts on 6005 and 6006.
     */
    synchronized void dismissLoginAuthActivity() {
        Activity ac = ActivityUtil.getSpecifyActivity(QuickLoginAuthActivity.class);
        if (ac != null && !ac.isFinishing()) {
            ActivityUtil.finishActivity(ac);
        }
    }
}
