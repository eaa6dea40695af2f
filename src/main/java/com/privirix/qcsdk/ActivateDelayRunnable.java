/*
 * Runs as the callback handed to tryGetOaid and schedules ActivateDelayPost on the owner's
 * handler, with a delay taken from the retry count.
 */
package com.privirix.qcsdk;

import android.os.Handler;

class ActivateDelayRunnable implements Runnable {
    final ActivateRetryTask task;

    ActivateDelayRunnable(ActivateRetryTask activateRetryTask) {
        this.task = activateRetryTask;
    }

    @Override
    public void run() {
        // The delay grows as remaining falls: remaining 3 waits (4-3)*500 = 500 ms, remaining 1
        // waits 1500 ms, and 0 posts with no delay.
        task.owner.handler.postDelayed(new ActivateDelayPost(this),
                task.remaining > 0 ? (4 - task.remaining) * 500 : 0);
    }
}
