/*
 * Login-path counterpart of ConfigInitCallback. It captures owner, activity and params, and moves
 * the asynchronous result onto the UI thread through ConfigLoginRunnable without logging it.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.misc.AsyncCallback;

class ConfigLoginCallback implements AsyncCallback<Object> {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;

    ConfigLoginCallback(QCPlatformEx owner, Activity activity, String params) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void execute(Object obj) {
        CtxUtil.runOnUIThread(new ConfigLoginRunnable(this, obj));
    }
}
