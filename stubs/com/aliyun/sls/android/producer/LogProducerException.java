/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.LogProducerException,
 * which no registry here serves: a producer config or client could not be made.
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
