package com.privirix.qcsdk;

import com.privirix.android.channel.util.CtxUtil;

/**
 * Run by parseResponse when the config body is not valid JSON. ErrorDialogRunnable shows the
 * data-illegal tip on the UI thread, and its action re-fetches the config.
 */
class ParseFailRunnable implements Runnable {
    final ConfigCallback configCallback;

    ParseFailRunnable(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void run() {
        CtxUtil.runOnUIThread(new ErrorDialogRunnable(this));
    }
}
