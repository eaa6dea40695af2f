/*
 * Decides what follows a refresh-token error dialog. Server codes that end the session log the
 * user out and pass the stored error JSON to the callback; all other codes report an empty JSON
 * object.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;

class ErrorActionRunnable implements Runnable {
    final ErrorDialogRunnable owner;

    ErrorActionRunnable(ErrorDialogRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // 401 always logs out. 403 logs out only when the chain began with a silent login, and
        // that case uses logoutWithType instead of logoutWithCallback.
        if (401 == owner.code ||
                (403 == owner.code && owner.task.initialType == BaseTask.TaskType.SilentLogin)) {
            if (403 == owner.code && owner.task.initialType == BaseTask.TaskType.SilentLogin) {
                AccountManager.getInstance().logoutWithType(owner.activity, null, 0);
            } else {
                AccountManager.getInstance().logoutWithCallback(owner.activity, null);
            }

            QCPlatformEx.getInstance().callback(2, -2, owner.errorInfo.toString());
        } else {
            QCPlatformEx.getInstance().callback(2, -2, "{}");
        }
    }
}
