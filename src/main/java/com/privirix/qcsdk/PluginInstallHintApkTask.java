/*
 * UI-thread step of PluginInstallHintWorker. It passes the extracted APK path to
 * QrCodeUtil.installApk using the worker's application context, then logs. It is posted only when
 * extraction returned a non-null path.
 */
package com.privirix.qcsdk;

import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallHintApkTask implements Runnable {
    final PluginInstallHintWorker worker;
    final String path;

    PluginInstallHintApkTask(PluginInstallHintWorker pluginInstallHintWorker, String path) {
        this.worker = pluginInstallHintWorker;
        this.path = path;
    }

    @Override
    public void run() {
        QrCodeUtil.installApk(worker.activity.getApplicationContext(), path);
        QCLog.i("QCPlatEx", "installApk  ");
    }
}
