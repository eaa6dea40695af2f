package com.privirix.android.tracker.http;

import android.app.Application;
import android.util.Log;

import com.privirix.android.channel.util.HttpUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Crash tracker that reports over HTTP. registerServiceImpls puts it in front of the process's
 * uncaught-exception handler; a crash is written to a file in the app's files directory and then
 * handed on to the previous handler. init sends a crash saved by an earlier run to the report URL
 * and deletes the file once the server has taken it.
 */
public class HttpRequestDelegate implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "HttpRequestDelegate";
    private static final String CRASH_FILE = "qc_tracker_crash.json";

    private static final HttpRequestDelegate instance = new HttpRequestDelegate();

    private Thread.UncaughtExceptionHandler previousHandler;
    private File crashFile;

    private HttpRequestDelegate() {
    }

    public static HttpRequestDelegate getInstance() {
        return instance;
    }

    /**
     * Installs the crash handler; calling it again changes nothing.
     */
    public synchronized void registerServiceImpls() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Crashes from now on are kept under app's files directory; a kept one is POSTed to reportUrl
     * as JSON {level, message, timestamp, context}.
     */
    public synchronized void init(Application app, String reportUrl) {
        crashFile = new File(app.getFilesDir(), CRASH_FILE);
        if (!crashFile.exists()) {
            return;
        }
        final File sending = crashFile;
        try {
            String report = readFile(sending);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=utf-8");
            HttpUtil.sendHttpRequest(reportUrl, headers, report, HttpUtil.Method.POST, null, null, new HttpUtil.Callback() {
                @Override
                public void onSuccess(String response) {
                    sending.delete();
                }

                @Override
                public void onError(int httpCode, String errMsg, Exception ex) {
                    Log.w(TAG, "crash report not sent, kept for the next start: " + httpCode + " " + ex);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "init: " + e);
        }
    }

    /**
     * Keeps the latest crash (replacing an unsent earlier one), then lets the previous handler
     * end the process as it would have.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File file;
        Thread.UncaughtExceptionHandler previous;
        synchronized (this) {
            file = crashFile;
            previous = previousHandler;
        }
        if (file != null) {
            try {
                StringWriter stack = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stack));
                JSONObject report = new JSONObject();
                report.put("level", "error");
                report.put("message", "thread " + thread.getName() + ": " + throwable);
                report.put("timestamp", System.currentTimeMillis() / 1000L);
                report.put("context", stack.toString());
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(report.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "uncaughtException: crash not saved: " + e);
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }

    private static String readFile(File file) throws Exception {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
