/*
 * Handles the confirm choice on the UI thread: stops a live quick-login screen's loading, reports
 * callback 2 with status -2, then opens the repayment url from the reply data. When the task ran
 * from a login dialog activity only empty JSON is reported; elsewhere it logs out first and
 * reports the code and message.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.QuickLoginAuthActivity;
import com.privirix.qcsdk.util.QCSdkToolkit;

import org.json.JSONException;

class RepayOpenUrlRunnable implements Runnable {
    final RepayDialogConfirmRunnable parent;

    RepayOpenUrlRunnable(RepayDialogConfirmRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            // isFinishing is called on the task's activity before any null check, so a null
            // activity ends in the catch block below.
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
            // getString throws when url is missing, after the callback has been sent, so the page
            // is not opened but the outcome is still reported.
            String url = parent.repayData.getString("url");
            QCSdkToolkit.openUrl(parent.activity, url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
