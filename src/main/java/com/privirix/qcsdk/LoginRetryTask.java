/*
 * Captures owner, activity and params for a login retry. When run, it posts LoginRetryRunnable to
 * the UI thread, where the activity is checked again.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class LoginRetryTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    LoginRetryTask(QCPlatformEx owner, Activity activity, String params) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new LoginRetryRunnable(this));
    }
}
