/*
 * Calls the two HTTP helpers directly, against Sdk.server() and against loopback sockets.
 * HttpUtil.sendHttpRequest reports an HTTP error status with its body, a refused connection as
 * code 0 with an exception other than TimeoutException, and a read timeout as code 0 with
 * TimeoutException. HttpRequest.request takes an array of URLs and moves to the next when one
 * fails. The game's fail callback hears of failed URLs only when every one has failed. Reply
 * records each outcome and the thread it arrived on, so the tests can wait on it.
 */
package com.privirix.qcsdk;

import android.os.Looper;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The net layer: HttpUtil (one URL) and HttpRequest (host fallback, the game's fail callback). */
@RunWith(SdkTestRunner.class)
public class NetLayerTest {

    @Test
    public void httpUtilGivesAnErrorStatusWithItsBodyAndANoReplyAsCodeZeroATimeoutAsTimeoutException() throws IOException {
        Reply notFound = new Reply();
        HttpUtil.sendHttpRequest(Sdk.server().baseUrl() + "/v3/no-such-path", null, null,
                HttpUtil.Method.GET, null, null, notFound);
        assertEquals("error 404", notFound.await());
        assertTrue(notFound.message, notFound.message.contains("not found: /v3/no-such-path"));
        // The callback is delivered on the main looper, not on the request's thread.
        assertTrue(notFound.onMainThread);

        Reply refused = new Reply();
        HttpUtil.sendHttpRequest(deadUrl(), null, "{}", HttpUtil.Method.POST, null, null, refused);
        assertEquals("error 0", refused.await());
        assertFalse(refused.exception instanceof TimeoutException);

        int readTimeout = HttpUtil.READ_TIME_OUT;
        // This socket is bound but never accepts or answers, so the request gets no reply and the
        // read times out. READ_TIME_OUT is static, so the finally restores it for later tests.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpUtil.READ_TIME_OUT = 300;
            Reply timeout = new Reply();
            HttpUtil.sendHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/v3/game/config",
                    null, null, HttpUtil.Method.GET, null, null, timeout);
            assertEquals("error 0", timeout.await());
            assertTrue(String.valueOf(timeout.exception), timeout.exception instanceof TimeoutException);
        } finally {
            HttpUtil.READ_TIME_OUT = readTimeout;
        }
    }

    @Test
    public void httpRequestTriesTheNextHostAndTellsTheGamesFailCallbackWhenEveryHostFailed() throws IOException {
        final List<String> failures = new ArrayList<>();
        QCPlatformEx.getInstance().setFailCallback((msg, code, e) -> failures.add(code + " " + msg));
        try {
            Reply fallback = new Reply();
            // The first URL is refused and the second answers, so the result is ok and the fail
            // callback is never called.
            new HttpRequest().request(new String[]{deadUrl(), Sdk.server().baseUrl() + "/v3/game/agreement"},
                    null, null, HttpUtil.Method.GET, fallback);
            assertEquals("ok", fallback.await());
            assertTrue(failures.isEmpty());

            String lastUrl = deadUrl();
            Reply failed = new Reply() {
                @Override
                public void onError(int httpCode, String errMsg, Exception ex) {
                    // Appends the failures list as it stands when onError runs, which shows what
                    // the fail callback had received before the caller's error.
                    super.onError(httpCode, errMsg + " after " + failures, ex);
                }
            };
            // Both URLs are dead, so the fail callback receives one entry, code 0 with the last
            // URL, before onError. The message ending below proves that order.
            new HttpRequest().request(new String[]{deadUrl(), lastUrl}, null, "{}", HttpUtil.Method.POST, failed, true);
            assertEquals("error 0", failed.await());
            assertTrue(failed.message, failed.message.endsWith(" after [0 " + lastUrl + "]"));
        } finally {
            // failCallback is static, so it is cleared to keep it away from the other tests.
            HttpRequest.failCallback = null;
        }
    }

    /** A URL on a loopback port that nobody listens on. */
    private static String deadUrl() throws IOException {
        int port;
        // Binds a free port and closes it at once. A connect to that port is then refused, unless
        // something else takes the port in between.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port + "/v3/game/agreement";
    }

    /**
     * Filled on the callback thread and read by await. result is volatile and written last, so
     * once await sees it, the other fields are visible too.
     */
    static class Reply implements HttpUtil.Callback {
        volatile String result;
        String message;
        Exception exception;
        boolean onMainThread;

        @Override
        public void onSuccess(String response) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = "ok";
        }

        @Override
        public void onError(int httpCode, String errMsg, Exception ex) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            message = errMsg;
            exception = ex;
            result = "error " + httpCode;
        }

        String await() {
            Sdk.await("reply", () -> result != null);
            return result;
        }
    }
}
