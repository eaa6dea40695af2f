/*
 * Action given to the dialog shown for a null response body; it posts CallbackErrorRunnable to the
 * UI thread to report code 2, status -2.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

class PostErrorRunnable implements Runnable {
    final PwdLoginCallback callback;

    PostErrorRunnable(PwdLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new CallbackErrorRunnable(this));
    }
}
