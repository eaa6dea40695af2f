/*
 * Drives an SDK browser page inside an inflated layout: it finds the header, title, error page and
 * progress bar, creates an SDKWebView in the container and wires its clients. loadUrl records the
 * URL and loads it. The client callbacks then move currentUrl, the progress bar and the error page
 * through each load, with loadFailed shared between onReceivedError, onPageFinished and
 * onReceivedTitle. Link loads are reported to UrlListener, and file picking hands the callback to
 * FileChooserListener while the owning Activity launches the picker. destroyWebView tears the view
 * down.
 */
package com.privirix.qcsdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKBrowserActivity;
import com.privirix.qcsdk.util.QCLog;

public class BrowserLayout {

    /**
     * When set, the next onPageStarted clears the back history and resets this flag, so the
     * clearing happens once.
     */
    private boolean historyPending = false;
    private boolean pageLoading = false;
    private boolean pageCommitted = false;

    /**
     * Title set through setPageTitle. While it is non-empty, page titles cannot replace the header
     * text unless a load fails.
     */
    private String pageTitle = "";

    private View headerLayout;
    private View errorLayout;

    private TextView errorMessageView;
    private TextView titleView;

    private LinearLayout webContainer;

    private SDKWebView webView;
    private ProgressBar progressBar;

    /**
     * Set by onReceivedError and cleared by the next onPageStarted. It decides whether
     * onPageFinished hides the error page and whether page titles go to the error message.
     */
    private boolean loadFailed;
    /**
     * Holds the URL given to loadUrl, or the last http(s) URL whose load started. retryLoad
     * reloads only when this is set.
     */
    private String currentUrl;
    public UrlListener urlListener;
    public FileChooserListener fileChooserListener;
    public Activity activity;

    public BrowserLayout(Context context, final View layout) {

        if (context instanceof Activity) {
            // Only an Activity context is kept; without one, onShowFileChooser refuses to open a
            // picker.
            activity = (Activity) context;
        }
// header
        headerLayout = layout.findViewById(R.id.layout_header);
// error page
        errorLayout = layout.findViewById(R.id.layout_error);
        errorMessageView = errorLayout.findViewById(R.id.tv_error_msg);
        final Button retryButton = errorLayout.findViewById(R.id.btn_retry);
// title
        titleView = layout.findViewById(R.id.tv_title);
// container
        try {
            webContainer = layout.findViewById(R.id.container_webview);
            // Building the web view can throw when the system one is unavailable. The exception is
            // caught so the rest of the layout still shows, with webView left null.
            webView = new SDKWebView(context);
// 将webview添加到layout中去
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(layoutParams);
            webContainer.addView(webView);
        }catch (Exception e){
            e.printStackTrace();
        }

// progress bar
        progressBar = layout.findViewById(R.id.view_loading_progress);
        // Matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);
// text
        errorMessageView.setText("连接失败,请重试");
        retryButton.setText("重试");
        // Without a web view (the system's is missing or being updated) the page stays empty.
        if (webView == null) {
            return;
        }
// callbacks
        webView.setOnScrollTopListener(new SDKWebView.ScrollTopListener() {
            @Override
            public void onScrollTop(boolean scrollTop) {
                onScrollAtTop(scrollTop);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLoad(layout);
            }
        });
        setupWebView();
    }

    private void setErrorVisibility(int visibility) {
        errorLayout.setVisibility(visibility);
    }

    synchronized static void onScrollAtTop(boolean scrollTop) {
    }

    /**
     * 销毁 WebView
     **/
    public void destroyWebView() {
        // Detaches the view from its container before clearing and destroying it. Failures are
        // only printed, so closing the page goes on.
        if (webView != null) {
            try {
                webContainer.removeAllViews();
                webView.clearHistory();
                webView.clearCache(true);
                webView.setTag(null);
                webView.clearFormData();
                webView.destroy();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * With no URL yet there is nothing to reload, so the error page stays up. Otherwise the error
     * page is hidden before reloading, so a successful load leaves it hidden.
     */
    public synchronized void retryLoad(View view) {
        if (currentUrl == null) {
            setErrorVisibility(View.VISIBLE);
            return;
        }
        setErrorVisibility(View.GONE);
        webView.reload();
    }

    public void setUrlListener(UrlListener urlListener) {
        this.urlListener = urlListener;
    }

    public void setFileChooserListener(FileChooserListener fileChooserListener) {
        this.fileChooserListener = fileChooserListener;
    }

    /**
     * 传url进来加载
     *
     * @param url 要加载的地址
     */
    public void loadUrl(String url) {
        // null is ignored, and so is any URL without a web view. The URL is kept so retryLoad has
        // something to reload.
        if (url != null && webView != null) {
            currentUrl = url;
            webView.loadUrl(url);
        }
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        // Empty titles are ignored, so they cannot blank the header or clear a fixed title.
        if (!TextUtils.isEmpty(pageTitle)) {
            titleView.setText(pageTitle);
            this.pageTitle = pageTitle;
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }


    /**
     * false means there is no history left to go back to, or no web view.
     */
    public boolean goBack() {
        if (webView == null || !webView.canGoBack()) {
            return false;
        }
        webView.goBack();
        return true;
    }


    public interface UrlListener {
        void onUrlLoading(WebView view, String url);
    }

    public interface FileChooserListener {
        void onFileChooser(ValueCallback<Uri[]> uploadMessage);
    }

    /**
     * The clients go through SDKWebView's overridden setters, so they become delegates behind the
     * view's own wrappers. This needs a non-null webView, which the constructor checks before
     * calling it.
     */
    public void setupWebView() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load runs started, then error, then finished: onPageStarted clears
                // loadFailed and onReceivedError sets it, so here the error page stays visible.
                if (!loadFailed) {
                    setErrorVisibility(View.GONE);
                }
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only URLs starting with "http" are remembered, so a retry targets the last web
                // page loaded.
                if (url.startsWith("http")) {
                    currentUrl = url;
                }
                // Each new load resets the bar to 0 and shows it, and clears the failure flag so
                // that a retry can succeed.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                loadFailed = false;
                pageLoading = false;
                pageCommitted = false;
                if (historyPending) {
                    webView.clearHistory();
                    historyPending = false;
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                progressBar.setVisibility(View.INVISIBLE);

                loadFailed = true;
                setErrorVisibility(View.VISIBLE);
            }

            // 网页浏览的地址
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener only observes. The return value still comes from the default
                // WebViewClient, so the listener cannot cancel the load.
                QCLog.d("SDKBrowser", "shouldOverrideUrlLoading: url = " + url);
                if (urlListener != null) {
                    urlListener.onUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // update progress
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            // update title
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A fixed title wins unless the load failed. E.g. with pageTitle "Help", a normal
                // page titled "News" leaves "Help" in the header; after a failed load, the error
                // page's title goes to both the header and the error message.
                if (loadFailed || TextUtils.isEmpty(pageTitle)) {
                    titleView.setText(title);
                }
                if (loadFailed) {
                    errorMessageView.setText(title);
                }
            }

            /**
             * 打开文件的方法
             */
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {

                // Returning false with no activity or no listener leaves filePathCallback unused.
                if (null == activity) {
                    QCLog.e("SDKBrowser", "mActivity is null");
                    return false;
                }
                // The listener gets filePathCallback before the picker starts, so it holds the
                // callback that the picker's result has to fill.
                if (fileChooserListener != null) {
                    fileChooserListener.onFileChooser(filePathCallback);
                } else {
                    QCLog.e("SDKBrowser", "uploadMessageCallback is null");
                    return false;
                }
                // createIntent needs API 21. Older devices still get true, with no picker started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.startActivityForResult(fileChooserParams.createIntent(),
                            SDKBrowserActivity.FILE_CHOOSER_RESULT_CODE);
                }
                return true;
            }
        });
    }

}
