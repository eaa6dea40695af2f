package com.privirix.android.channel.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

/**
 * Asynchronous HTTP over HttpURLConnection. sendHttpRequest returns at once; the request runs on a
 * worker thread and the callback is delivered on the main thread.
 */
public final class HttpUtil {

    public interface Callback {
        /**
         * An HTTP 200 reply. response is the body text, or null when the body is empty.
         */
        void onSuccess(String response);

        /**
         * Any other status arrives with that status and the response body as errMsg. Without a
         * reply, httpCode is 0 and errMsg describes the failure; a timeout arrives as a
         * java.util.concurrent.TimeoutException. ex is never null.
         */
        void onError(int httpCode, String errMsg, Exception ex);
    }

    public enum Method {
        GET, POST, PUT
    }

    /** Read timeout in milliseconds, read when each request starts. */
    public static int READ_TIME_OUT = 3500;
    /** Connect timeout in milliseconds, read when each request starts. */
    public static int CONNECT_TIME_OUT = 3000;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpUtil");
            thread.setDaemon(true);
            return thread;
        }
    });

    private HttpUtil() {
    }

    /**
     * Sends body (if any) with the given headers, used verbatim. GET sends no body; POST and PUT
     * send body as UTF-8, or an empty body when it is null. The two Object parameters are not
     * read: the only caller passes null for both.
     */
    public static void sendHttpRequest(final String url, final Map<String, String> headers, final String body,
                                       final Method method, Object unused1, Object unused2, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                perform(url, headers, body, method, callback);
            }
        });
    }

    private static void perform(String url, Map<String, String> headers, String body, Method method, Callback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setRequestMethod(method.name());
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (method != Method.GET) {
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            String text = readText(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (code == HttpURLConnection.HTTP_OK) {
                deliverSuccess(callback, text == null || text.isEmpty() ? null : text);
            } else {
                deliverError(callback, code, text, new IOException("HTTP " + code + " from " + url));
            }
        } catch (SocketTimeoutException e) {
            TimeoutException timeout = new TimeoutException(e.getMessage());
            timeout.initCause(e);
            deliverError(callback, 0, e.toString(), timeout);
        } catch (Exception e) {
            deliverError(callback, 0, e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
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

    private static void deliverSuccess(final Callback callback, final String response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(response);
            }
        });
    }

    private static void deliverError(final Callback callback, final int httpCode, final String errMsg, final Exception ex) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(httpCode, errMsg, ex);
            }
        });
    }
}
