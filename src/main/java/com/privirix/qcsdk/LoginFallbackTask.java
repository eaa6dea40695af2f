package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Decline button of the plugin-update dialog in loginWithParams, run on the UI thread.
 */
class LoginFallbackTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    LoginFallbackTask(QCPlatformEx gameSignInfo, Activity activity, String str) {
        this.owner = gameSignInfo;
        this.activity = activity;
        this.params = str;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new LoginFallbackRunnable(this));
    }
}
