/*
 * Delivers the login config result to onAgreementResult on the UI thread.
 */
package com.privirix.qcsdk;

class ConfigLoginRunnable implements Runnable {
    final ConfigLoginCallback callback;
    final Object result;

    ConfigLoginRunnable(ConfigLoginCallback configLoginCallback, Object obj) {
        this.callback = configLoginCallback;
        this.result = obj;
    }

    @Override
    public void run() {
        // Unlike in ConfigInitRunnable, the last argument is fixed to true rather than read from a
        // flag.
        callback.owner.onAgreementResult(callback.activity, result, callback.params, true);
    }
}
