/*
 * Shows the bind prompt on the UI thread when the password login answers with code 423, offering
 * either to bind the account or to log out. The bind button gets this object as
 * ShowBindActivityRunnable, which reads the token, expiry and login callback fields. The logout
 * button gets the resolved activity as LogoutRunnable.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.activity.AlertDialogBuilder;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONObject;

class BindDialogRunnable implements Runnable {
    final PwdLoginCallback callback;
    final Activity activity;
    final JSONObject json;
    final String message;
    final String accessToken;
    final long expireAt;

    BindDialogRunnable(PwdLoginCallback callback, Activity activity,
                              JSONObject json, String message, String token, long expire) {
        this.callback = callback;
        this.activity = activity;
        this.json = json;
        this.message = message;
        this.accessToken = token;
        this.expireAt = expire;
    }

    @Override
    public void run() {
        Activity activity = this.activity;
        // A missing or finishing activity can't host a dialog, so the code tries the current
        // foreground activity next and then the dispatcher's fallback activity.
        if (activity == null || activity.isFinishing()) {
            activity = ActivityUtil.getCurrentActivity();
        }
        if (activity == null || activity.isFinishing()) {
            activity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        // The title and button text from the server response are used when present; otherwise the
        // localized defaults are used.
        AlertDialogBuilder.create(activity,
                json.optString("title", activity.getString(R.string.qc_sdk_home_guest_login)), message)
                .setPositiveButton(json.optString("button", activity.getString(R.string.qc_sdk_bind)), new ShowBindActivityRunnable(this))
                .setNegativeButton(activity.getString(R.string.qc_sdk_logout), new LogoutRunnable(this, activity)).show();
    }
}
