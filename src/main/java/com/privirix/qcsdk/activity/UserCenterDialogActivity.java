/*
 * Shows who is signed in and sends each button to a QCPlatformEx entry point: bind account, change
 * password, real-name check or logout. onCreate sets the layout, reads the extras, initialises and
 * lays out the dialog, then fills the account line. Each button handler first returns on a fast
 * repeat click, so a double tap opens a single screen.
 */
package com.privirix.qcsdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;

/**
 * 用户中心：显示当前账号，提供绑定账号、修改密码、实名认证、退出登录入口；客服入口为 btmWidget。
 * Extra: isBackState.
 */
public class UserCenterDialogActivity extends QCBaseActivity {

    private static final String TAG = UserCenterDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QCLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qcsdk_activity_user_center);

        readIntentExtras(getIntent());

        initViews();
        layoutDialog(35, 0);
        showCurrentAccount();

        ActivityUtil.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        QCLog.d(TAG, "onDestroy");
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    /**
     * The open id, with the guest prefix for a guest (type 2) as in the login toast.
     */
    private void showCurrentAccount() {
        // A layout without this view leaves the method with nothing set.
        TextView accountView = findViewById(R.id.tv_current_account);
        if (accountView == null) {
            return;
        }
        UserSession session = UserSession.getInstance();
        // Type 0 shows the not-logged-in text and no id at all.
        if (session.getType() == 0) {
            accountView.setText(R.string.qc_sdk_user_center_not_login);
            return;
        }
        String userName = session.getOpenId();
        // The guest prefix is added only for type 2 with a non-empty id. Example: type 2 with id
        // "abc" shows the guest string followed by "abc".
        if (session.getType() == 2 && !TextUtils.isEmpty(userName)) {
            userName = getString(R.string.qc_sdk_guest) + userName;
        }
        accountView.setText(getString(R.string.qc_sdk_user_center_current_acct) + ": " + userName);
    }

    public void onClickBindAccountButton(View v) {
        if (ActivityUtil.isFastClick(5)) {
            return;
        }
        // Passes this screen and true to bindAccount.
        QCPlatformEx.getInstance().bindAccount(this, true);
    }

    public void onClickChangePasswordButton(View v) {
        if (ActivityUtil.isFastClick(5)) {
            return;
        }
        QCPlatformEx.getInstance().changePassword(this, true);
    }

    public void onClickRealNameButton(View v) {
        if (ActivityUtil.isFastClick(5)) {
            return;
        }
        QCPlatformEx.getInstance().showRealName(this);
    }

    /**
     * Logging out closes every SDK screen, this one included, and reports callback 3.
     */
    public void onClickLogoutButton(View v) {
        // A fast repeat click returns here before a second logout.
        if (ActivityUtil.isFastClick(0)) {
            return;
        }
        QCPlatformEx.getInstance().logout(this);
    }
}
