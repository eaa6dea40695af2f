/*
 * Holds owner, activity and params. When run, it posts LoginInitErrorRunnable to the UI thread, so
 * the login retry does not run on the caller's thread.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;

class LoginInitErrorTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    LoginInitErrorTask(QCPlatformEx owner, Activity activity, String params) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new LoginInitErrorRunnable(this));
    }
}
