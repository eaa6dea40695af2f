/*
 * Positive-button action of the server-titled error notice: for 401, or 403 on a SilentLogin task,
 * it logs out through the task's activity and reports the code and message as JSON through
 * callback 2 with status -2; other codes report empty JSON.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.QCPlatformEx;

import org.json.JSONObject;

class ErrorNoticeCallback implements Runnable {
    final ErrorNoticeRunnable parent;

    ErrorNoticeCallback(ErrorNoticeRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {

            int finalCode = parent.code;

            if (401 == finalCode
                    || (403 == finalCode && parent.callback.task.initialType == BaseTask.TaskType.SilentLogin)
            ) {
                AccountManager.getInstance().logoutWithCallback(parent.callback.task.getActivity(), null);
                JSONObject errorJson = new JSONObject();
                errorJson.put("code", parent.code);
                errorJson.put("message", parent.message);
                QCPlatformEx.getInstance().callback(2, -2, errorJson.toString());
            } else {
                QCPlatformEx.getInstance().callback(2, -2, "{}");
            }
        } catch (Exception e) {
            // Exceptions from building the JSON or from the logout are printed and swallowed, so
            // the host may then get no callback at all.
            e.printStackTrace();
        }
    }
}
