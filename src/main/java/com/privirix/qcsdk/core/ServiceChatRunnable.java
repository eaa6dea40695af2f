/*
 * Handles the cancel choice of the repayment dialog on the UI thread: stops loading on a live
 * quick-login screen, reports callback 2 with status -2 and opens the service chat. Login dialog
 * activities get empty JSON; other activities are logged out first and get the code and message
 * JSON.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;

class ServiceChatRunnable implements Runnable {
    final RepayDialogCancelRunnable parent;

    ServiceChatRunnable(RepayDialogCancelRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            if (!parent.callback.task.getActivity().isFinishing() &&
                    parent.callback.task.getActivity() instanceof QuickLoginAuthActivity) {
                QuickLoginAuthActivity activity = (QuickLoginAuthActivity) parent.callback.task.getActivity();
                activity.stopLoading();
            }

            if (parent.callback.task.getActivity() instanceof QuickLoginAuthActivity
                    || parent.callback.task.getActivity() instanceof NormalLoginDialogActivity) {
                QCPlatformEx.getInstance().callback(2, -2, "{}");
            } else {
                AccountManager.getInstance().logoutWithCallback(parent.activity, null);
                QCPlatformEx.getInstance().callback(2, -2, parent.errorInfo.toString());
            }
            // Service chat opens whichever branch ran above; any exception is printed and
            // swallowed.
            QCPlatformEx.getInstance().openServiceChat(parent.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
