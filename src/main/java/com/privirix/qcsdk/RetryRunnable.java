package com.privirix.qcsdk;

/**
 * Retry button of the network-error dialog of fetchConfig. ConfigCallback.onError has already set
 * the status to -1; this re-runs fetchConfig with the same activity and callback.
 */
class RetryRunnable implements Runnable {
    final ConfigCallback configCallback;

    RetryRunnable(ConfigCallback configCallback) {
        this.configCallback = configCallback;
    }

    @Override
    public void run() {
        configCallback.configManager.fetchConfig(configCallback.activity, configCallback.callback);
    }
}
