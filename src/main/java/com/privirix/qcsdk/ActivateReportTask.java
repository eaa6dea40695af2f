/*
 * Last UI-thread step of one activation round. It either starts another round with one fewer
 * retry, or sends the activation report.
 */
package com.privirix.qcsdk;

import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

class ActivateReportTask implements Runnable {
    final ActivateDelayPost post;

    ActivateReportTask(ActivateDelayPost activateDelayPost) {
        this.post = activateDelayPost;
    }

    @Override
    public void run() {
        ActivateRetryTask task = post.delayRunnable.task;
        // With retries left, the owner is called again with the count reduced by one. Only at zero
        // is the data reported, using the application context and the configured game version.
        if (task.remaining > 0) {
            task.owner.reportActivate(task.activity, task.remaining - 1);
        } else {
            QCLog.i("QCPlatEx", "开始reportActivate");
            QCSdkToolkit.reportActivateData(task.activity.getApplicationContext(), ConfigManager.getGlobalConfig().getGameVersion());
        }
    }
}
