/*
 * Runs when the user confirms the privacy dialog: it flips the login screen's protocol checkbox,
 * picks a live activity and calls performLogin again. Flipping first matters, because performLogin
 * reopens the dialog while the box is unchecked; passing needClick false skips the fast-click
 * guard.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * 勾选协议以后找移交登录处理管道
 */
class ConfirmRunnable implements Runnable {
    final PrivacyConfirmCallback callback;

    /**
     * 创建协议选择对象
     * @param callback 协议选择回调
     */
    ConfirmRunnable(PrivacyConfirmCallback callback) {
        this.callback = callback;
    }

    /**
     * 点击确定回调
     */
    @Override
    public void run() {
        // 切换协议勾选状态
        if (this.callback.quickLoginActivity.protocolCheckBox != null) {
            callback.quickLoginActivity.protocolCheckBox
                    .setChecked(!this.callback.quickLoginActivity.protocolCheckBox.isChecked());
        }

        // 移交状态给平台调用
        Activity targetActivity = this.callback.dialogActivity;
        // Fallback order is the dialog's activity, then ActivityUtil's current one, then
        // TaskDispatcher's fallback; each one is skipped if it is null or finishing.
        if (targetActivity == null || targetActivity.isFinishing()) {
            targetActivity = ActivityUtil.getCurrentActivity();
        }

        if (targetActivity == null || targetActivity.isFinishing()) {
            // 如果这个时候已经获取不到有效的 Activity 了,通过 TaskDispatcher 获取一个
            targetActivity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        this.callback.quickLoginActivity.performLogin(targetActivity, this.callback.loginView, false);
    }
}
