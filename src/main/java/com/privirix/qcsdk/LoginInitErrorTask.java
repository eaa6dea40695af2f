package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Retry button of the init-error dialog. It reruns loginWithParams, which passes once the
 * refetched config is ready.
 */
class LoginInitErrorTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    LoginInitErrorTask(QCPlatformEx gameSignInfo, Activity activity, String str) {
        this.owner = gameSignInfo;
        this.activity = activity;
        this.params = str;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new LoginInitErrorRunnable(this));
    }
}
