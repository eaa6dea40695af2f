/*
 * UI-thread step of PluginInstallWorker. It hands the extracted plugin APK path to
 * QrCodeUtil.installApk with the worker's application context, then logs. The path is non-null
 * because the worker posts this task only when extraction returned one.
 */
package com.privirix.qcsdk;

import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QrCodeUtil;

class PluginInstallApkTask implements Runnable {
    final PluginInstallWorker worker;
    final String path;

    PluginInstallApkTask(PluginInstallWorker pluginInstallWorker, String path) {
        this.worker = pluginInstallWorker;
        this.path = path;
    }

    @Override
    public void run() {
        QrCodeUtil.installApk(worker.activity.getApplicationContext(), path);
        QCLog.i("QCPlatEx", "installApk  ");
    }
}
