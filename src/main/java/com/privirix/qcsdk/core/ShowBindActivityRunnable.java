/*
 * Bind button action of the 423 dialog. It copies the pending token, expiry and login state into
 * the shared UserSession, then opens RegisterBindDialogActivity with forceBind and isBackState set
 * to true.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.privirix.qcsdk.activity.RegisterBindDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.util.ActivityUtil;

class ShowBindActivityRunnable implements Runnable {
    final BindDialogRunnable parent;

    ShowBindActivityRunnable(BindDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // store the pending session in the shared instance
        UserSession session = new UserSession();
        session.setAccessToken(parent.accessToken, parent.expireAt);
        session.setLoginState(parent.callback.params.loginType);
        // The session is built fully first and then copied into the shared instance with one
        // copyFrom call.
        session.setType(2);
        session.setLoginType(parent.callback.task.initialType);

        UserSession.getInstance().copyFrom(session);

        // The current activity is tried first and the dialog's activity second. If the chosen one
        // is finishing, the dispatcher's fallback is used, even when the other candidate is still
        // alive.
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity == null) {
            activity = parent.activity;
        }
        if (activity == null || activity.isFinishing()) {
            activity = TaskDispatcher.getInstance().getFallbackActivity();
        }

        final Intent intent = new Intent(activity, RegisterBindDialogActivity.class);
        intent.putExtra("forceBind", true);
        intent.putExtra("isBackState", true);
        ActivityUtil.startBaseActivity(activity, intent, 0);
    }
}
