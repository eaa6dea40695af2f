/*
 * Flips the owner form's protocol check box, then resubmits that form on the first usable activity
 * found, passing clickSubmit false so submitRegister skips its fast-click guard.
 */
package com.privirix.qcsdk.activity;

import android.app.Activity;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

class ProtocolAgreeRunnable implements Runnable{
    final ProtocolDialogCallback callback;

    ProtocolAgreeRunnable(ProtocolDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback.owner.protocolCheckBox != null) {
            callback.owner.protocolCheckBox.setChecked(!callback.owner.protocolCheckBox.isChecked());
        }
        // A choice is dropped when it is null or finishing; the last fallback may still be null.
        Activity a = callback.activity;
        if (a == null || a.isFinishing()) {
            a = ActivityUtil.getCurrentActivity();
        }
        if (a == null || a.isFinishing()) {
            a = TaskDispatcher.getInstance().getFallbackActivity();
        }
        callback.owner.submitRegister(a, callback.view, false);
    }
}
