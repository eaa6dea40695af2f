package com.privirix.qcsdk;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Action of the data-illegal dialog shown when applying the config throws. The config is marked
 * as failed and the callback gets null, as in fetchAgreement's failure paths.
 */
class DataIllegalRunnable implements Runnable {
    final ConfigCallback configCallback;

    DataIllegalRunnable(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // -1: config request failed
                ConfigManager.getInstance().getRemoteConfig()
                        .setStatus(-1);
                if (configCallback.callback != null) {
                    configCallback.callback.execute(null);
                }
            }
        });
    }
}
