/*
 * Decides on the UI thread how a login response code other than 200 or 423 is reported. Some 401
 * and 403 cases reset the login state and forward the server's code and message; all other cases
 * report "{}".
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.AccountManager;

import java.net.HttpURLConnection;

class ServerErrorDispatch implements Runnable {
    final ServerErrorRunnable runnable;

    ServerErrorDispatch(ServerErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        int code = runnable.code;
        // A 401 triggers manualLogout unless the flow began as PwdLogin. A 403 from a SilentLogin
        // or CreateGuest flow sets the last login type to 0. For example, a 403 after PwdLogin
        // falls to the else branch.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == code && runnable.callback.task.initialType != BaseTask.TaskType.PwdLogin ||
                HttpURLConnection.HTTP_FORBIDDEN == code &&
                        (runnable.callback.task.initialType == BaseTask.TaskType.SilentLogin || runnable.callback.task.initialType == BaseTask.TaskType.CreateGuest)) {
            if (HttpURLConnection.HTTP_FORBIDDEN == code &&
                    (runnable.callback.task.initialType == BaseTask.TaskType.SilentLogin || runnable.callback.task.initialType == BaseTask.TaskType.CreateGuest)) {
                AccountManager.getInstance().setLastLoginType(0);
            } else {
                AccountManager.getInstance().manualLogout();
            }
            QCPlatformEx.getInstance().callback(2, -2, runnable.body.toString());
        } else {
            QCPlatformEx.getInstance().callback(2, -2, "{}");
        }
    }
}
