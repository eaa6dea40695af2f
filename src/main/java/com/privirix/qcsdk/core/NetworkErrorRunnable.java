/*
 * Action given to the network-error dialog; it posts NetworkErrorCallbackRunnable to the UI
 * thread, so the failure callback is delivered there.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

class NetworkErrorRunnable implements Runnable {
    final PwdLoginCallback callback;

    NetworkErrorRunnable(PwdLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new NetworkErrorCallbackRunnable(this));
    }
}
