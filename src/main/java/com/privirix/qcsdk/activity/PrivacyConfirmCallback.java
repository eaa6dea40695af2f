/*
 * Stores the quick-login screen, the dialog's activity and the login view. When run, it builds a
 * ConfirmRunnable from itself and passes it to CtxUtil.runOnUIThread, so that work runs on the UI
 * thread whichever thread calls run.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.view.View;

import com.privirix.android.channel.util.CtxUtil;

/**
 * 协议弹窗的确定回调: 在 UI 线程上交给 ConfirmRunnable 勾选协议并继续登录
 */
class PrivacyConfirmCallback implements Runnable {
    /**
     * ConfirmRunnable receives this object and reads these three fields.
     */
    final QuickLoginAuthActivity quickLoginActivity;
    final Activity dialogActivity;
    final View loginView;

    PrivacyConfirmCallback(QuickLoginAuthActivity quickLoginActivity, Activity dialogActivity, View loginView) {
        this.quickLoginActivity = quickLoginActivity;
        this.dialogActivity = dialogActivity;
        this.loginView = loginView;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ConfirmRunnable(this));
    }
}
