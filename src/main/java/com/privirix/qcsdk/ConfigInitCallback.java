/*
 * Receives the asynchronous config-init result on whatever thread delivers it and logs it. It then
 * forwards the result, with the captured activity, params and init flag, to onAgreementResult on
 * the UI thread through ConfigInitRunnable.
 */
package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.QCLog;

class ConfigInitCallback implements AsyncCallback<Object> {
    final QCPlatformEx owner;
    final Activity activity;
    final String params;
    final boolean isInit;

    ConfigInitCallback(QCPlatformEx owner, Activity activity, String params, boolean isInit) {
        this.owner = owner;
        this.activity = activity;
        this.params = params;
        this.isInit = isInit;
    }

    @Override
    public void execute(Object obj) {
        QCLog.i("QCPlatEx", "getConfigData QCConfigManager.getInstance().init Object : " + obj);
        // The result is passed on as is, null included, and the owner method runs only once the UI
        // thread picks up the task.
        CtxUtil.runOnUIThread(new ConfigInitRunnable(this, obj));
    }
}
