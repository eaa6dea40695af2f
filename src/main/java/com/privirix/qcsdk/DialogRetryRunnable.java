package com.privirix.qcsdk;

/**
 * Action of the data-illegal tip shown by ErrorDialogRunnable. The status is already -1, so it
 * only re-runs fetchConfig with the activity and callback of the original ConfigCallback.
 */
class DialogRetryRunnable implements Runnable {
    final ErrorDialogRunnable errorDialogRunnable;

    DialogRetryRunnable(ErrorDialogRunnable runnable) {
        this.errorDialogRunnable = runnable;
    }

    @Override
    public void run() {
        ConfigCallback configCallback = this.errorDialogRunnable.parseFailRunnable.configCallback;
        configCallback.configManager.fetchConfig(configCallback.activity, configCallback.callback);
    }
}
