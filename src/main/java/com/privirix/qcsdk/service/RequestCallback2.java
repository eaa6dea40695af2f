package com.privirix.qcsdk.service;

/**
 * Result of a request: onSuccess with the result (the response text for heartbeats), or onError
 * with the same arguments as HttpUtil.Callback.onError.
 */
public interface RequestCallback2 {
    void onSuccess(Object result);

    void onError(int errCode, String errMsg, Exception e);
}
