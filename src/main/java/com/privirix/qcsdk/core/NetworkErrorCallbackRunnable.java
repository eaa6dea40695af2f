/*
 * Runs on the UI thread after the network-error dialog and reports the login failure to the
 * platform callback as code 2, status -2, body "{}".
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class NetworkErrorCallbackRunnable implements Runnable {
    final NetworkErrorRunnable parent;

    NetworkErrorCallbackRunnable(NetworkErrorRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(2, -2, "{}");
    }
}
