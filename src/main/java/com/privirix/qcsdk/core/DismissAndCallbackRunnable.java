/*
 * Defers the refresh failure callback by posting a CallbackRunnable to the UI thread, so the
 * callback fires there rather than on the caller's thread.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

class DismissAndCallbackRunnable implements Runnable {

    final RefreshTokenCallback callback;

    DismissAndCallbackRunnable(RefreshTokenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new CallbackRunnable(this));
    }
}
