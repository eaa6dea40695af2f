/*
 * A WebChromeClient installed once on the web view. It runs the base behaviour, then forwards
 * progress, icon, title, touch icon and file chooser callbacks to a replaceable delegate.
 * setDelegate may be called at any time, and passing null turns forwarding off.
 */
package com.privirix.qcsdk.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DelegatingChromeClient extends WebChromeClient {
    /**
     * Null until setDelegate is called; every callback checks it before forwarding.
     */
    private WebChromeClient chromeClient;

    public void setDelegate(WebChromeClient delegate) {
        this.chromeClient = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (chromeClient != null) {
            chromeClient.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        if (chromeClient != null) {
            chromeClient.onReceivedIcon(view, icon);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (chromeClient != null) {
            chromeClient.onReceivedTitle(view, title);
        }
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        if (chromeClient != null) {
            chromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    /**
     * The base result is dropped. True is returned whenever a delegate exists, whatever the
     * delegate returns, and false otherwise. The delegate is only called on API 21 and up.
     */
    @Override public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
        super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        if (chromeClient != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            return true;
        }
        return false;
    }

}
