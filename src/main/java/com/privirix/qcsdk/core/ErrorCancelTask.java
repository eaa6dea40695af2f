/*
 * Runnable that reports a -2 result for code 10 through the platform callback, passing an empty
 * JSON object as data.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class ErrorCancelTask implements Runnable {
    final ErrorDialogTask dialogTask;

    ErrorCancelTask(ErrorDialogTask task) {
        dialogTask = task;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(10, -2, "{}");
    }
}
