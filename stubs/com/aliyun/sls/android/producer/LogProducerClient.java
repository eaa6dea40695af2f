/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.LogProducerClient,
 * which no registry here serves. Nothing is sent to Aliyun: every log given to any client is kept
 * in memory, in order, where a test reads it with getKeptLogs(). As nothing is sent, the send
 * callback is never called.
 */
package com.aliyun.sls.android.producer;

import java.util.ArrayList;
import java.util.List;

public class LogProducerClient {
    private static final List<Log> keptLogs = new ArrayList<>();

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config must be set");
        }
    }

    public LogProducerResult addLog(Log log) {
        if (log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        synchronized (keptLogs) {
            keptLogs.add(log);
        }
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** A copy of every log added so far, oldest first. */
    public static List<Log> getKeptLogs() {
        synchronized (keptLogs) {
            return new ArrayList<>(keptLogs);
        }
    }

    /** Forgets the kept logs. */
    public static void clearKeptLogs() {
        synchronized (keptLogs) {
            keptLogs.clear();
        }
    }
}
