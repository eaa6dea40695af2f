/*
 * Checks where addSlsLog entries end up, depending on the log config the test server returns. It
 * looks for them in the server's recorded bugly bodies, in a local file and in the producer's kept
 * logs. Progress is detected by polling Robolectric's ShadowLog for the SDK's own log lines,
 * because config fetching and sending run asynchronously. The entry helper builds the same
 * five-field map each time, differing only in the message, which sent() and kept() use as the
 * lookup key.
 */
package com.privirix.qcsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.core.LogDelegate;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log entries (addSlsLog) go where the log config (/v2/config) says: bug type 1 to the
 * log host's /v2/bugly, type 2 to the SLS producer. The type-1 test runs first: it initialises
 * the SDK, whose singletons the second test reuses.
 */
@RunWith(SdkTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogReportTest {

    @Test
    public void a_buglyEntriesReachTheLogHostAndOfflineOnesWaitInAFile() throws Exception {
        StandInServer server = Sdk.server();
        // The first config request fails (500); the SDK tries again 3 s later.
        server.logConfig = "not json";
        Steps.init(new Sdk.Results(), "{\"login_after_init\":false}");
        // The unparsable config leads to a 500 failure, which is detected through the config
        // manager's log before a valid config is supplied.
        Sdk.await("failed log config", () -> ShadowLog.getLogsForTag("QCLogConfigManager").stream()
                .anyMatch(l -> l.msg.startsWith("logConfig onError code: 500")));
        server.logConfig = "{\"heart\":{\"second\":60,\"switch\":0},\"bug\":{\"type\":1,\"qc\":{\"second\":2,\"number\":1}}}";
        // awaitConfig counts only successful applications, so the earlier failed fetch is not
        // counted and the retry must have picked up the new config.
        awaitConfig(1);

        // level, message and timestamp stay on top; the other fields travel as "context".
        QCPlatformEx.getInstance().addSlsLog(entry("t5-online"));
        Sdk.await("entry at the log host", () -> sent(server, "t5-online") != null);
        JSONObject body = new JSONObject(sent(server, "t5-online"));
        assertEquals("warn", body.getString("level"));
        assertEquals(1700000000L, body.getLong("timestamp"));
        JSONObject context = new JSONObject(body.getString("context"));
        assertEquals("t5", context.getString("event"));
        assertEquals("1", context.getString("scene"));
        assertFalse(context.has("message"));

        // Offline, entries are kept in a file, and sent once the network is back.
        Context app = CtxUtil.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored below; setting it to null makes
        // the device appear offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        QCPlatformEx.getInstance().addSlsLog(entry("t5-offline"));
        // The file name comes from the package name with dots replaced by underscores: com.a.b
        // gives com_a_b_logs.txt inside qc_sdk_app_event_logs under the files dir.
        File kept = new File(app.getFilesDir(), "qc_sdk_app_event_logs/" + app.getPackageName().replace('.', '_') + "_logs.txt");
        // read() returns an empty string while the file is missing, so the wait simply keeps
        // polling.
        Sdk.await("entry kept in the file", () -> read(kept).contains("t5-offline"));
        assertEquals(null, sent(server, "t5-offline"));
        shadowOf(cm).setActiveNetworkInfo(network);
        Sdk.await("kept entry at the log host", () -> sent(server, "t5-offline") != null);
        // The file is expected to be deleted, not just emptied, once its entries have been sent.
        Sdk.await("file emptied", () -> !kept.exists());
    }

    @Test
    public void b_slsEntriesGoToTheProducerWithTheReportHeaders() throws InterruptedException {
        StandInServer server = Sdk.server();
        String sls = "{\"access_key_id\":\"ak\",\"access_key_secret\":\"sk\",\"security_token\":\"st\","
                + "\"endpoint\":\"cn-test.log.example\",\"log_store\":\"sdk\",\"project\":\"qc\"}";
        server.logConfig = "{\"bug\":{\"type\":2,\"sls\":" + sls + "}}";
        Steps.init(new Sdk.Results(), "{\"login_after_init\":false}");
        // Steps.init may reuse an SDK that the first test already initialised, so the config is
        // fetched explicitly to pick up the type-2 config.
        LogDelegate.getInstance().fetchConfig(CtxUtil.getAppContext());
        awaitConfig(1);

        QCPlatformEx.getInstance().addSlsLog(entry("t5-sls"));
        // kept() returns non-null only once an entry with this message has reached the producer.
        Sdk.await("SLS entry", () -> kept("t5-sls") != null);
        Map<String, String> contents = kept("t5-sls").getContents();
        assertEquals("warn", contents.get("level"));
        assertEquals("1", contents.get("scene"));
        // Besides the entry's own fields, the producer entry carries the report header X-Game-Id,
        // here with the value 1001.
        assertEquals("1001", contents.get("X-Game-Id"));

        // Credentials missing from the config: the producer is dropped and entries with it.
        server.logConfig = "{\"bug\":{\"type\":2,\"sls\":{\"endpoint\":\"cn-test.log.example\"}}}";
        LogDelegate.getInstance().fetchConfig(CtxUtil.getAppContext());
        // The second fetch is the second successful application in this test, hence n is 2.
        awaitConfig(2);
        QCPlatformEx.getInstance().addSlsLog(entry("t5-dropped"));
        // The delegate's routing log shows the entry was handled as an SLS entry, so the check
        // below tests dropping rather than routing.
        Sdk.await("entry routed", () -> ShadowLog.getLogsForTag("SdkLogDelegate").stream()
                .anyMatch(l -> l.msg.startsWith("addLog SLS") && l.msg.contains("t5-dropped")));
        // The short sleep gives any asynchronous hand-off time to finish, so a null from kept()
        // means the entry was dropped rather than still in flight.
        Thread.sleep(200);
        assertTrue(kept("t5-dropped") == null);
    }

    /** Waits until the n-th log config of this test has been applied (and its reporter set up). */
    private static void awaitConfig(int n) {
        // The count is cumulative over every fetch made in the test, so each later config needs a
        // larger n.
        Sdk.await("log config " + n, () -> ShadowLog.getLogsForTag("QCLogConfigManager").stream()
                .filter(l -> l.msg.startsWith("onSuccess")).count() >= n);
    }

    private static Map<String, String> entry(String message) {
        // LinkedHashMap keeps insertion order, so the fields reach addSlsLog in the order they are
        // written here.
        Map<String, String> log = new LinkedHashMap<>();
        log.put("message", message);
        log.put("level", "warn");
        log.put("timestamp", "1700000000");
        log.put("event", "t5");
        log.put("scene", "1");
        return log;
    }

    private static String sent(StandInServer server, String message) {
        for (String body : server.buglyLogs()) {
            // The message is matched with its surrounding quotes, so t5-online does not match
            // inside a longer value such as t5-online2.
            if (body.contains("\"" + message + "\"")) {
                return body;
            }
        }
        return null;
    }

    private static Log kept(String message) {
        for (Log log : LogProducerClient.getKeptLogs()) {
            // Calling equals on the message argument skips logs that have no message field instead
            // of failing on them.
            if (message.equals(log.getContents().get("message"))) {
                return log;
            }
        }
        return null;
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
