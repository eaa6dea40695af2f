/*
 * UI-thread half of ConfigInitCallback. It passes the stored result and the callback's captured
 * values, including its isInit flag, to onAgreementResult.
 */
package com.privirix.qcsdk;

class ConfigInitRunnable implements Runnable {
    final ConfigInitCallback task;
    final Object result;

    ConfigInitRunnable(ConfigInitCallback configInitCallback, Object obj) {
        this.task = configInitCallback;
        this.result = obj;
    }

    @Override
    public void run() {
        task.owner.onAgreementResult(task.activity, result, task.params, task.isInit);
    }
}
