/*
 * Button action for the dialog shown when the real-name response body is null; it reports a -2
 * result for code 10 through the platform callback.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.QCPlatformEx;

class InputCancelTask implements Runnable {
    final InputDialogTask dialogTask;

    InputCancelTask(InputDialogTask task) {
        dialogTask = task;
    }

    @Override
    public void run() {
        QCPlatformEx.getInstance().callback(10, -2, "{}");
    }
}
