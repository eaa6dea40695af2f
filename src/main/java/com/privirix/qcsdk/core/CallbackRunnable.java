/*
 * When run, sends the platform callback with arguments 2 and -2 and an empty JSON object, on
 * whatever thread runs it.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class CallbackRunnable implements Runnable {
    final DismissAndCallbackRunnable owner;

    CallbackRunnable(DismissAndCallbackRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(2, -2, "{}");
    }
}
