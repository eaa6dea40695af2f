/*
 * Reports a failed login to the platform callback with code 2, status -2 and the body "{}". The
 * parent reference is only held.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class CallbackErrorRunnable implements Runnable {
    final PostErrorRunnable parent;

    CallbackErrorRunnable(PostErrorRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(2, -2, "{}");
    }
}
