/*
 * Ends a failed user-info reply on the UI thread: for code 401, or 403 when the task began as
 * SilentLogin, it logs out and passes the error JSON through callback 2 with status -2; any other
 * code sends the same callback with empty JSON.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;

class ErrorDialogCallbackRunnable implements Runnable {
    final ErrorDialogRunnable parent;

    ErrorDialogCallbackRunnable(ErrorDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int finalCode = parent.code;

        if (401 == finalCode
                || (403 == finalCode && parent.task.initialType == BaseTask.TaskType.SilentLogin)
        ) {
            // Inside this branch 403 can only come from a SilentLogin task, and it uses
            // logoutWithType with type 0; 401 uses logoutWithCallback.
            if (403 == finalCode) {
                AccountManager.getInstance().logoutWithType(parent.activity, null, 0);
            } else {
                AccountManager.getInstance().logoutWithCallback(parent.activity, null);
            }
            QCPlatformEx.getInstance().callback(2, -2, parent.errorInfo.toString());
        } else {
            QCPlatformEx.getInstance().callback(2, -2, "{}");
        }
    }
}
