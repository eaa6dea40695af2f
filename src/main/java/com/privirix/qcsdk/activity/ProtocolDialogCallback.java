package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.view.View;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Agree action of the protocol dialog on the register screen. ProtocolAgreeRunnable then checks
 * the box and retries the submit on the UI thread.
 */
class ProtocolDialogCallback implements Runnable {
    final RegisterDialogActivity owner;
    final Activity activity;
    final View view;

    ProtocolDialogCallback(RegisterDialogActivity owner, Activity activity, View view) {
        this.owner = owner;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ProtocolAgreeRunnable(this));
    }
}
