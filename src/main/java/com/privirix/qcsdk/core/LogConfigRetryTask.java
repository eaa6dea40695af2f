/*
 * Re-sends the log config request with the same headers and callback and the reduced retry count.
 */
package com.privirix.qcsdk.core;

class LogConfigRetryTask implements Runnable {
    final LogConfigCallback owner;
    final int retryCount;
    LogConfigRetryTask(LogConfigCallback owner, int retry) {
        this.owner = owner;
        this.retryCount = retry;
    }
    @Override
    public void run() {
        owner.manager.sendWithRetry(owner.params, owner.callback, retryCount);
    }
}
