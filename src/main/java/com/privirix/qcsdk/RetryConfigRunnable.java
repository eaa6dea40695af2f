/*
 * Retries the config request using the manager, activity and callback stored in the ConfigCallback
 * that SuccessFallbackRunnable carries.
 */
package com.privirix.qcsdk;

class RetryConfigRunnable implements Runnable {

    final SuccessFallbackRunnable successFallbackRunnable;

    RetryConfigRunnable(SuccessFallbackRunnable runnable) {
        this.successFallbackRunnable = runnable;
    }

    @Override
    public void run() {
        // -1: config request failed
        ConfigManager.getInstance().getRemoteConfig()
                .setStatus(-1);
        ConfigCallback configCallback = this.successFallbackRunnable.configCallback;
        // fetchConfig sets status back to 1 at once, so the -1 written above lasts only until this
        // call.
        configCallback.configManager.fetchConfig(configCallback.activity, configCallback.callback);
    }
}
