/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.LogProducerResult:
 * the result of adding or sending logs. Only the results this stand-in gives and the one the SDK code
 * checks (6, the security token is no longer accepted) are declared.
 */
package com.aliyun.sls.android.producer;

public enum LogProducerResult {
    LOG_PRODUCER_OK(0),
    LOG_PRODUCER_INVALID(1),
    LOG_PRODUCER_SEND_UNAUTHORIZED(6);

    private final int code;

    LogProducerResult(int code) {
        this.code = code;
    }

    /** The result with that code, or null for a code not declared here. */
    public static LogProducerResult fromInt(int code) {
        for (LogProducerResult r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        return null;
    }
}
