package com.privirix.qcsdk;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Action of the dialog shown for a null config body or a non-200 code. It re-fetches the config
 * on the UI thread through RetryConfigRunnable.
 */
class SuccessFallbackRunnable implements Runnable {
    final ConfigCallback configCallback;

    SuccessFallbackRunnable(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new RetryConfigRunnable(this));
    }
}
