/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.Log: one log entry,
 * a set of key/value contents.
 */
package com.aliyun.sls.android.producer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final Map<String, String> contents = new LinkedHashMap<>();

    public synchronized void putContents(Map<String, String> values) {
        if (values != null) {
            contents.putAll(values);
        }
    }

    /** A copy of the contents, in the order they were put. */
    public synchronized Map<String, String> getContents() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(contents));
    }
}
