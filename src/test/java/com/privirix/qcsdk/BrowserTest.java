/*
 * Robolectric tests for SDKBrowserActivity, driven through the client and chrome client that the
 * activity installs on its WebView. The main test goes through title handling, the error page and
 * retry, file picking and cancel, recreation, back navigation, and the close broadcast. Two short
 * tests cover retry with no URL and scroll listening on SDKWebView. The helpers find the WebView
 * as the first child of the container and read the title view. Params supplies a fixed chooser
 * request.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKBrowserActivity;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.view.SDKWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's web page (SDKBrowserActivity): title, back, retry on error, file chooser. */
@RunWith(SdkTestRunner.class)
public class BrowserTest {

    @Test
    public void thePageShowsWithTitleRetriesAfterAnErrorTakesAFileAndGoesBack() {
        Activity game = Sdk.gameActivity();
        // A page from the test server; startBrowser only queues the intent, and Sdk.nextStarted
        // hands it to the controller.
        String page = Sdk.server().baseUrl() + "/standin/page/notice";
        SDKBrowserActivity.startBrowser(game, "公告", page, -1);
        ActivityController<SDKBrowserActivity> controller =
                Robolectric.buildActivity(SDKBrowserActivity.class, Sdk.nextStarted()).setup();
        SDKBrowserActivity browser = controller.get();
        WebView web = webView(browser);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        WebChromeClient chrome = shadow.getWebChromeClient();
        assertEquals(page, shadow.getLastLoadedUrl());
        assertEquals("公告", title(browser));
        // The given title stays when the page reports its own.
        chrome.onReceivedTitle(web, "notice");
        assertEquals("公告", title(browser));

        // A load error shows the error page, with the page's title as its message; retry
        // reloads and hides it.
        View error = browser.findViewById(R.id.layout_error);
        // The order is started, error, finished, then the title; the error page must still be
        // visible after onPageFinished.
        client.onPageStarted(web, page, null);
        client.onReceivedError(web, -2, "net::ERR_CONNECTION_REFUSED", page);
        client.onPageFinished(web, page);
        chrome.onReceivedTitle(web, "网页无法打开");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("网页无法打开", ((TextView) browser.findViewById(R.id.tv_error_msg)).getText().toString());
        browser.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // Retry reloads exactly once.
        assertEquals(1, shadow.getReloadInvocations());
        // A clean load afterwards keeps the error page hidden.
        shadow.performSuccessfulPageLoadClientCallbacks();
        assertEquals(View.GONE, error.getVisibility());

        // The page asks for a file: the chooser opens for a result, and the pick goes to the page.
        List<Uri> picked = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // true means the activity keeps the page's callback and answers it later from the activity
        // result; only the first URI is recorded here.
        assertTrue(chrome.onShowFileChooser(web, uris -> picked.add(uris[0]), new Params(chooser)));
        Intent started = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(browser).receiveResult(started, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals("[" + photo + "]", picked.toString());
        // The player cancels the chooser: the page hears that nothing was picked.
        Uri[][] answer = {new Uri[0]};
        assertTrue(chrome.onShowFileChooser(web, uris -> answer[0] = uris, new Params(chooser)));
        started = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        // A recreated screen reloads the page last visited, with its title.
        String second = Sdk.server().baseUrl() + "/standin/page/second";
        // The recreated activity reloads this last started URL, not the original page.
        client.onPageStarted(web, second, null);
        controller.recreate();
        browser = controller.get();
        assertEquals(second, shadowOf(webView(browser)).getLastLoadedUrl());
        assertEquals("公告", title(browser));

        // Back steps through the page history first; the back button closes the screen, which
        // tells the SDK (broadcast type 33).
        shadow = shadowOf(webView(browser));
        // With history available, back calls goBack once and leaves the screen open.
        shadow.setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.ib_back).performClick();
        assertTrue(browser.isFinishing());
        controller.pause().stop().destroy();
        // The close notice is a broadcast whose action is the package name plus ".qc.sdk", with
        // extra type 33.
        String closed = game.getPackageName() + ".qc.sdk";
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> closed.equals(i.getAction()) && i.getIntExtra("type", 0) == 33));
    }

    @Test
    public void retryWithoutAnyUrlKeepsTheErrorPage() {
        // With neither a title nor a URL, retry has nothing to load.
        SDKBrowserActivity.startBrowser(Sdk.gameActivity(), null, null, -1);
        SDKBrowserActivity browser = Robolectric.buildActivity(SDKBrowserActivity.class, Sdk.nextStarted()).setup().get();
        browser.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.layout_error).getVisibility());
        assertEquals(0, shadowOf(webView(browser)).getReloadInvocations());
    }

    @Test
    public void aWebViewScrollsBeforeAnyScrollTopListenerIsSet() {
        // A one-element array lets the lambda write the scroll position.
        int[] scrolledTo = {0};
        SDKWebView web = new SDKWebView(Sdk.gameActivity());
        web.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scrolledTo[0] = y);
        web.scrollTo(0, 40);
        assertEquals(40, scrolledTo[0]);
    }

    private static WebView webView(Activity browser) {
        // The WebView is the first child of the container, not a view with its own id.
        return (WebView) ((ViewGroup) browser.findViewById(R.id.container_webview)).getChildAt(0);
    }

    private static String title(Activity browser) {
        return ((TextView) browser.findViewById(R.id.tv_title)).getText().toString();
    }

    /** What the WebView hands over when a page's file input is tapped. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final Intent intent;

        Params(Intent intent) {
            this.intent = intent;
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return intent;
        }
    }
}
