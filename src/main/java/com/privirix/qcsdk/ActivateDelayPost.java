/*
 * Hops from the handler's delayed callback onto the UI thread, where ActivateReportTask reads the
 * retry state back through delayRunnable.
 */
package com.privirix.qcsdk;

import com.privirix.android.channel.util.CtxUtil;

class ActivateDelayPost implements Runnable {
    final ActivateDelayRunnable delayRunnable;

    ActivateDelayPost(ActivateDelayRunnable activateDelayRunnable) {
        this.delayRunnable = activateDelayRunnable;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ActivateReportTask(this));
    }
}
