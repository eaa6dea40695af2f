/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.LogProducerCallback,
 * declared with the parameter names as the SDK code overrides it.
 */
package com.aliyun.sls.android.producer;

public interface LogProducerCallback {
    void onCall(int resultCode, String errorMessage, String requestID, int bytes, int compressBytes);
}
