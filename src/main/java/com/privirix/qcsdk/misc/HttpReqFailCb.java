package com.privirix.qcsdk.misc;

/**
 * Told when a request fails: msg is the request URL, code the HTTP or result code, e the cause
 * (never null). Called on the UI thread.
 */
public interface HttpReqFailCb {
    void onFail(String msg, int code, Exception e);
}
