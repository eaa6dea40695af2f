/*
 * Holds one activation round's owner, activity and retry count. Running it asks the owner to fetch
 * the OAID and continue with ActivateDelayRunnable.
 */
package com.privirix.qcsdk;

import android.app.Activity;

class ActivateRetryTask implements Runnable {
    final QCPlatformEx owner;
    final Activity activity;
    /**
     * Rounds left. ActivateDelayRunnable reads it for the delay, and ActivateReportTask reads it
     * to choose the report branch.
     */
    final int remaining;

    ActivateRetryTask(QCPlatformEx owner, Activity activity, int remaining) {
        this.owner = owner;
        this.activity = activity;
        this.remaining = remaining;
    }

    @Override
    public void run() {
        owner.tryGetOaid(activity, new ActivateDelayRunnable(this));
    }
}
