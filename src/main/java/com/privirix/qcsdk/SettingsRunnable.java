package com.privirix.qcsdk;

import android.content.Intent;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Settings button of the network-error dialog of fetchConfig. It opens the system settings and
 * ends the fetch: the callback gets null, which its callers treat as a failed config.
 */
class SettingsRunnable implements Runnable {
    final ConfigCallback configCallback;

    SettingsRunnable(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                configCallback.activity.startActivity(intent);
                if (configCallback.callback != null) {
                    configCallback.callback.execute(null);
                }
            }
        });
    }
}
