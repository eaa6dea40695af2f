/*
 * Follow-up action for the parse-error message dialog: when run, it posts an ErrorCancelTask to
 * the UI thread, and that task reports the -2 result.
 */
package com.privirix.qcsdk.core;

import com.privirix.android.channel.util.CtxUtil;

class ErrorDialogTask implements Runnable {
    final RealNameCallback callback;

    ErrorDialogTask(RealNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ErrorCancelTask(this));
    }
}
