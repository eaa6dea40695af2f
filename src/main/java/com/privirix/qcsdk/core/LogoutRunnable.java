/*
 * Logout button action of the bind dialog: it logs the account out through AccountManager on the
 * activity the dialog was shown on, with no callback.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.AccountManager;

class LogoutRunnable implements Runnable {
    final BindDialogRunnable parent;
    final Activity activity;

    LogoutRunnable(BindDialogRunnable parent, Activity activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void run() {
        AccountManager.getInstance().logoutWithCallback(activity, null);
    }
}
