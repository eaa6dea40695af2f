/*
 * Stand-in for the Aliyun SLS Android producer's com.aliyun.sls.android.producer.LogProducerConfig,
 * which no registry here serves. It keeps where the logs would go (endpoint, project, logstore,
 * topic, tags) and the credentials. The stand-in sends nothing and keeps logs in memory (see
 * LogProducerClient), so the batching and on-disk persistence settings are accepted and have no
 * effect.
 */
package com.aliyun.sls.android.producer;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    private String endpoint;
    private String project;
    private String logstore;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String topic;
    private final Map<String, String> tags = new LinkedHashMap<>();

    public LogProducerConfig(String endpoint, String project, String logstore, String accessKeyId,
                             String accessKeySecret, String securityToken) throws LogProducerException {
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(project) || TextUtils.isEmpty(logstore)) {
            throw new LogProducerException("endpoint, project and logstore must be set");
        }
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public synchronized void setTopic(String topic) {
        this.topic = topic;
    }

    public synchronized void addTag(String key, String value) {
        tags.put(key, value);
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public synchronized void setProject(String project) {
        this.project = project;
    }

    public synchronized void setLogstore(String logstore) {
        this.logstore = logstore;
    }

    public synchronized void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public synchronized void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    /** Replaces the temporary (STS) credentials. */
    public synchronized void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    /**
     * The Aliyun producer uses this setting and the ones after it to batch and persist logs before
     * sending. This stub ignores every one of them, since LogProducerClient.addLog keeps each log
     * in its list as soon as it is given.
     */
    public void setPacketLogBytes(int bytes) {
    }

    public void setPacketLogCount(int count) {
    }

    public void setPacketTimeout(int timeoutMs) {
    }

    public void setMaxBufferLimit(int bytes) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistent(int persistent) {
    }

    public void setPersistentFilePath(String path) {
    }

    public void setPersistentForceFlush(int forceFlush) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int bytes) {
    }

    public void setPersistentMaxLogCount(int count) {
    }
}
