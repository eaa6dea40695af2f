/*
 * Marks the config request as failed and shows the data-illegal message on the activity reached
 * through ParseFailRunnable's ConfigCallback, handing DialogRetryRunnable to that dialog.
 */
package com.privirix.qcsdk;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;

class ErrorDialogRunnable implements Runnable {
    /**
     * This field is the only link back to the activity, reached through
     * parseFailRunnable.configCallback.
     */
    final ParseFailRunnable parseFailRunnable;

    ErrorDialogRunnable(ParseFailRunnable runnable) {
        this.parseFailRunnable = runnable;
    }

    @Override
    public void run() {
        // -1: config request failed
        ConfigManager.getInstance().getRemoteConfig()
                .setStatus(-1);
        QCPlatformEx.getInstance().dialogToMessage(this.parseFailRunnable.configCallback.activity,
                CtxUtil.getLocalizedString(R.string.qc_sdk_login_server_data_illegal),
                new DialogRetryRunnable(this));
    }
}
