/*
 * Sends platform callback 2 with status -2 and empty JSON once the null-response dialog's close
 * action reaches the UI thread.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class CallbackFailRunnable implements Runnable {
    final NullResponseRunnable parent;

    CallbackFailRunnable(NullResponseRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(2, -2, "{}");
    }
}
