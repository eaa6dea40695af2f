/*
 * Close action of the null-response error dialog; it moves to the UI thread and runs
 * CallbackFailRunnable there.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

class NullResponseRunnable implements Runnable {
    final UserInfoCallback callback;

    NullResponseRunnable(UserInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new CallbackFailRunnable(this));
    }
}
