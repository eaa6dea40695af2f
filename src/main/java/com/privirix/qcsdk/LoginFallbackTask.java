/*
 * Can be run from any thread. It only forwards to LoginFallbackRunnable on the UI thread, which
 * makes the activity choice and the plugin check.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class LoginFallbackTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    LoginFallbackTask(QCPlatformEx owner, Activity activity, String params) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new LoginFallbackRunnable(this));
    }
}
