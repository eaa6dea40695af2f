/*
 * Sends key-value entries to an Aliyun SLS log store through one shared producer whose credentials
 * arrive as JSON. onConfigReceived reads six fields and, on the UI thread, initProducer builds the
 * config and client and sets ready. addLog then merges the common headers into each entry and
 * hands it to the client. When the producer callback reports code 6, it waits ten seconds and
 * calls requestConfig on a new thread, which fetches new JSON and applies it to the existing
 * config through updateConfig.
 */
package com.privirix.qcsdk.core;

import android.content.Context;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.FileUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliLogReporter {

    private static AliLogReporter instance;

    /**
     * Set only once initProducer has built the client, and cleared when onConfigReceived gets
     * null; addLog drops entries while it is false.
     */
    private boolean ready = false;
    /**
     * Lets only one credential fetch run at a time; cleared after the fetched values are applied
     * on the UI thread, or at once when the reply is null or unusable.
     */
    private boolean initializing = false;

    private LogProducerConfig producerConfig = null;
    private LogProducerClient producerClient = null;

    /**
     * The second null check inside the lock makes a thread that waited on the lock reuse the
     * instance the first thread created.
     */
    public static AliLogReporter getInstance() {
        if (instance == null) {
            synchronized (AliLogReporter.class) {
                if (instance == null) {
                    instance = new AliLogReporter();
                }
            }
        }

        return instance;
    }

    private void requestConfig(final Context context) {
        if (initializing) {
            return;
        }
        initializing = true;
        // The reply may be null. All six keys must be present, since getString throws on a missing
        // key; the catch then leaves the config unchanged.
        LogConfigManager.getInstance().sendWithRetry(LogDelegate.getInstance().getHeaderParams(), new AsyncCallback<JSONObject>() {
            @Override
            public void execute(JSONObject jObj) {
                if (jObj != null) {
                    try {
                        final String ak = jObj.getString("access_key_id");
                        final String sk = jObj.getString("access_key_secret");
                        final String st = jObj.getString("security_token");
                        final String endpoint = jObj.getString("endpoint");
                        final String logstore = jObj.getString("log_store");
                        final String project = jObj.getString("project");
                        // initializing is cleared inside the posted runnable, after updateConfig,
                        // so a request arriving before the UI thread runs it still returns early.
                        // The return below skips the clear that follows the catch.
                        CtxUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                updateConfig(endpoint,project,logstore,ak,sk,st);
                                initializing = false;
                            }
                        });
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                initializing = false;
            }
        }, 1);
    }


    /**
     * Builds a new config and client on every call. ready turns true only after both constructors
     * succeed, so a LogProducerException leaves ready as it was.
     */
    private void initProducer(Context context, String endpoint, String project, String logstore, String ak, String sk, String st) {
        try {
            this.producerConfig = new LogProducerConfig(endpoint, project,
                    logstore, ak, sk, st);
            producerConfig.setTopic("vendor_sdk");
            producerConfig.addTag("sdk", "vendor_sdk");
            // 1048576 bytes is 1 MiB per packet, and 64 * 1024 * 1024 is 67108864 bytes of buffer.
            producerConfig.setPacketLogBytes(1048576);
            producerConfig.setPacketLogCount(1024);
            producerConfig.setPacketTimeout(3000);
            producerConfig.setMaxBufferLimit(64 * 1024 * 1024);
            producerConfig.setSendThreadCount(1);
            producerConfig.setPersistent(1);
            // Persisted entries go to log.dat under the AliyunLog directory, limited to 10 files
            // of 1024 * 1024 bytes and 65536 entries.
            String path = FileUtil.getDirPath(context,"AliyunLog") ;
            producerConfig.setPersistentFilePath(path+"/log.dat");
            producerConfig.setPersistentForceFlush(1);
            producerConfig.setPersistentMaxFileCount(10);
            producerConfig.setPersistentMaxFileSize(1024 * 1024);
            producerConfig.setPersistentMaxLogCount(65536);
            this.producerClient = new LogProducerClient(producerConfig, new ProducerCallback(this, context));
            this.ready = true;
        } catch (LogProducerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the config in place, so the client built on it keeps running with the new values.
     * Does nothing before the first initProducer.
     */
    private void updateConfig(String endpoint, String project, String logstore, String ak, String sk, String st) {
        if (this.producerConfig != null){
            this.producerConfig.setEndpoint(endpoint);
            this.producerConfig.setProject(project);
            this.producerConfig.setLogstore(logstore);
            this.producerConfig.setAccessKeyId(ak);
            this.producerConfig.setAccessKeySecret(sk);
            this.producerConfig.resetSecurityToken(ak, sk, st);
        }
    }

    class ProducerCallback implements LogProducerCallback {

        final AliLogReporter reporter;
        final Context context;

        @Override
        public void onCall(int resultCode, String errorMessage, String requestID, int bytes, int compressBytes) {
            android.util.Log.i("AliLogReportDelegate", String.format("%s %s %s %s %s", LogProducerResult.fromInt(resultCode), errorMessage, requestID, Integer.valueOf(bytes), Integer.valueOf(compressBytes)));
            // Only result code 6 starts a refresh. The ten-second sleep blocks the thread that
            // delivered the callback, and requestConfig then runs on a separately started thread.
            if (resultCode == 6) {
                android.util.Log.i("AliLogReportDelegate","setConfig resultCode: " + resultCode);
                try {
                    Thread.sleep(10000L);
                } catch (Exception e) {}
                try {
                    new Thread(new ProducerRestartTask(this)).start();
                } catch (Exception e) {}
            }
        }

        ProducerCallback(AliLogReporter reporter, Context ctx) {
            this.reporter = reporter;
            this.context = ctx;
        }

        class ProducerRestartTask implements Runnable {
            final ProducerCallback owner;

            ProducerRestartTask(ProducerCallback owner) {
                this.owner = owner;
            }

            public void run() {
                this.owner.reporter.requestConfig(this.owner.context);
            }
        }
    }



    /**
     * Null clears ready. A missing key throws JSONException and drops the client reference while
     * ready keeps its value. Otherwise initProducer runs on the UI thread with the six values.
     */
    public void onConfigReceived(Context context, JSONObject jObj) {
        if (jObj!= null){
            try {
                final String ak = jObj.getString("access_key_id");
                final String sk = jObj.getString("access_key_secret");
                final String st = jObj.getString("security_token");
                final String endpoint = jObj.getString("endpoint");
                final String logstore = jObj.getString("log_store");
                final String project = jObj.getString("project");
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        initProducer(context,endpoint, project, logstore,ak, sk, st);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                producerClient = null;
            }
        }else {
            ready = false;
        }
    }


    /**
     * Changes the caller's map: header entries are added into it and overwrite same-named keys,
     * such as an entry's own Content-Type. Exceptions from the client are swallowed, so that entry
     * is lost.
     */
    public void addLog(Map<String,String> params){
        if (!ready){
            return;
        }
        if (producerClient == null){
            return;
        }
        if (params == null){
            return;
        }
        try {
            Log log = new Log();
            params.putAll(LogDelegate.getInstance().getHeaderParams());
            log.putContents(params);
            android.util.Log.d("AliLogReportDelegate", "addLog result: " + this.producerClient.addLog(log));
        } catch (Exception e) {}
    }

}
