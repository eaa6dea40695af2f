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
        ConfigLoginCallback task = callback;
        // isInit true skips the welcome dialog, so success stores the agreement versions and
        // finishes init.
        task.owner.onAgreementResult(task.activity, result, task.params, true);
    }
}
