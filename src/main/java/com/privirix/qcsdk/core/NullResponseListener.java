package com.privirix.qcsdk.core;

/**
 * Runs when the empty-response dialog of the Alipay precharge closes; it reports as
 * HttpErrorListener does.
 */
class NullResponseListener extends HttpErrorListener {
    NullResponseListener(PreorderCallback callback) {
        super(callback);
    }
}
