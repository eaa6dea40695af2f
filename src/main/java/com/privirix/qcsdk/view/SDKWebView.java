/*
 * A WebView that applies its own settings at construction and keeps its own WebViewClient and
 * WebChromeClient installed for its whole life. setWebViewClient and setWebChromeClient are
 * overridden to only swap the delegate inside those wrappers. It also reports whether the page is
 * scrolled to the top, and it ignores a touch release that this view did not see start as a press.
 */
package com.privirix.qcsdk.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SDKWebView extends WebView {

    private DelegatingChromeClient chromeWrapper;
    private CustomWebViewClient clientWrapper;
    private ScrollTopListener scrollTopListener;
    private boolean touchActive = false;

    public SDKWebView(Context context) {
        super(context);
        initSettings();
    }

    public SDKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public SDKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
// 启动html5本地存储以及WebSQL
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web storage goes under the app's private files directory.
        String dataBasePath = getContext().getFilesDir().getPath() + "/localstorage";
        settings.setDatabasePath(dataBasePath);

// 关闭自动保存密码
        settings.setSavePassword(false);
// 禁止file协议访问
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
// 本地URL不允许跨域读其它本地数据
            settings.setAllowFileAccessFromFileURLs(false);
// 文件URL不允许跨域访问
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Appends a bridge tag to the default user agent string, keeping the system part.
        settings.setUserAgentString(settings.getUserAgentString()+" parkJSBridge/2.0.0");
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Calls super directly because the overrides below only set delegates. The wrappers exist
        // before any caller's setter runs, since every constructor calls initSettings.
        super.setWebViewClient(clientWrapper = new CustomWebViewClient());
        super.setWebChromeClient(chromeWrapper = new DelegatingChromeClient());
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Until a ScrollTopListener is set, scrolling tells no one whether the page is at the top.
        if (scrollTopListener != null) {
            // scrollY 0 means the page is at the top.
            scrollTopListener.onScrollTop(getScrollY() == 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touchActive pairs each release with an earlier press. A release with no press seen by
        // this view returns false without reaching the WebView, and a matched release resets the
        // flag.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!touchActive) {
                    return false;
                } else {
                    touchActive = false;
                }
        }
        return super.onTouchEvent(event);
    }

    public void setOnScrollTopListener(ScrollTopListener scrollTopListener) {
        this.scrollTopListener = scrollTopListener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        chromeWrapper.setDelegate(client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        clientWrapper.setDelegate(client);
    }

    public interface ScrollTopListener {

        void onScrollTop(boolean scrollTop);

    }

}
