package com.privirix.qcsdk.core;

/**
 * Runs when the server-error dialog of the Alipay precharge closes; it reports as
 * HttpErrorListener does.
 */
class ServerErrorListener extends HttpErrorListener {
    ServerErrorListener(PreorderCallback callback) {
        super(callback);
    }
}
