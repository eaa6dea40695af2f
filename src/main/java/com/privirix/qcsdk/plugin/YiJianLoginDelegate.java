package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.core.BaseTask;
import com.privirix.qcsdk.core.QuickLoginTask;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.plugin.jiguang.JVerificationImpl;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;

import org.json.JSONObject;

/**
 * 一键登录的代理，驱动 plugin/jiguang/JVerificationImpl。JVerification 不在时 isUnavailable 返回 true，
 * 其余函数什么也不做，不会抛出异常。A token with its carrier goes on as TaskType.QuickLogin.
 */
public class YiJianLoginDelegate {
    private static final String TAG = "YiJianLoginDelegate";
    private static final String JVERIFICATION_SDK = "cn.jiguang.verifysdk.api.JVerificationInterface";
    private static final YiJianLoginDelegate instance = new YiJianLoginDelegate();

    private JVerificationImpl impl = null;

    public static YiJianLoginDelegate getInstance() {
        return instance;
    }

    private YiJianLoginDelegate() {
    }

    /**
     * The implementation is used only when the JVerification SDK is in the build.
     */
    public void registerServiceImpls() {
        try {
            Class.forName(JVERIFICATION_SDK);
            impl = JVerificationImpl.getInstance();
        } catch (ClassNotFoundException e) {
            QCLog.w(TAG, JVERIFICATION_SDK + " not found");
        }
    }

    public void init(Activity activity) {
        if (impl != null) {
            impl.init(activity);
        }
    }

    /**
     * True when no implementation was registered, so quick login is neither counted nor offered.
     */
    public boolean isUnavailable() {
        return impl == null;
    }

    public boolean checkVerifyEnable(Context context) {
        return impl != null && impl.checkVerifyEnable(context);
    }

    /**
     * True while a preLogin or the auth screen is in flight (the implementation's show guard).
     */
    public boolean isActivityShow() {
        return impl != null && impl.isActivityShow();
    }

    /**
     * Releases the guard, so that the next login() runs preLogin again.
     */
    public void setIsActivityClose() {
        if (impl != null) {
            impl.setIsActivityShow(false);
        }
    }

    /**
     * preLogin, then the auth screen (QuickLoginAuthActivity) on success.
     */
    public void login(Activity activity) {
        if (impl == null) {
            QCLog.w(TAG, "login: JVerification unavailable");
            return;
        }
        impl.startLoginActivity(activity, new QuickLoginCallback(activity));
    }

    /**
     * Gets the operator token for the number shown on the auth screen.
     */
    public void loginAuth(Activity activity) {
        if (impl == null) {
            QCLog.w(TAG, "loginAuth: JVerification unavailable");
            return;
        }
        impl.loginAuth(activity, new QuickLoginCallback(activity));
    }

    /**
     * The delegate requests no permission itself, so a result is only logged.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        QCLog.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
    }

    /**
     * OK dispatches QuickLogin with the login activity. Any other status stops the auth screen's
     * loading; FailHint and Doing show their hint. When no auth screen is left open, a failure
     * opens the normal login dialog, so the player can still log in.
     */
    private static class QuickLoginCallback implements JVerificationImpl.LoginCallback {
        private final Activity activity;

        QuickLoginCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void loginCallback(int status, JSONObject data) {
            if (status == JVerificationImpl.Status_OK && data != null) {
                QuickLoginTask.QuickLoginParams params = new QuickLoginTask.QuickLoginParams();
                params.token = data.optString("token", null);
                params.carrier = data.optString("carrier", null);
                TaskDispatcher.getInstance().dispatch(activity, BaseTask.TaskType.QuickLogin, params, BaseTask.TaskType.QuickLogin);
                return;
            }

            QCPlatformEx.getInstance().finishQuickLogin(activity);
            String msg = data != null ? data.optString("msg", null) : null;
            QCLog.w(TAG, "loginCallback: status = " + status + ", data = " + data);
            if ((status == JVerificationImpl.Status_FailHint || status == JVerificationImpl.Status_Doing) && !TextUtils.isEmpty(msg)) {
                QCPlatformEx.getInstance().showMessage(msg);
            }

            if (status == JVerificationImpl.Status_Cancel) {
                return;
            }
            Activity authActivity = ActivityUtil.getSpecifyActivity(QuickLoginAuthActivity.class);
            if (authActivity == null || authActivity.isFinishing()) {
                Activity host = activity;
                if (host == null || host.isFinishing()) {
                    host = TaskDispatcher.getInstance().getActivity();
                }
                if (host == null) {
                    return;
                }
                Intent intentLoginDialog = new Intent(host, NormalLoginDialogActivity.class);
                intentLoginDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentLoginDialog.putExtra("serviceEnabled", true);
                intentLoginDialog.putExtra("isBackState", false);
                ActivityUtil.startBaseActivity(host, intentLoginDialog, 0);
            }
        }
    }
}
