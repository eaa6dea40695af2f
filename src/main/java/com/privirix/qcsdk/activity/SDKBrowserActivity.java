/*
 * Shows a web page full screen inside the app. startBrowser launches it in a new task with the URL
 * and, when given, a title and orientation; onCreate may copy the fallback activity's orientation,
 * inflates a BrowserLayout and loads the title and URL from the launch extras or from saved state.
 * Every setContentView and addContentView variant and each regain of window focus reapply the
 * immersive system-UI flags. A file chooser callback from the page is stored and answered in
 * onActivityResult, and onDestroy tears down the WebView and sends a package-scoped broadcast.
 */
package com.privirix.qcsdk.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.view.BrowserLayout;

import java.util.Locale;

public class SDKBrowserActivity extends Activity implements View.OnClickListener {

    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_ORIENTATION = "extra_orientation";
    private static final String EXTRA_TITLE = "extra_title";
    /**
     * onActivityResult hands a result to the page only for this request code and only while a
     * chooser callback is stored.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 12345;
    private static final String TAG = "SDKBrowserActivity";

    /**
     * Static, so one value is shared by every instance; when set, attachBaseContext applies it to
     * the context before resources are read.
     */
    protected static Locale locale = null;

    /**
     * Stays -1 unless onCreate runs on an API level above O, where it records the orientation
     * requested.
     */
    private int savedOrientation = -1;

    private BrowserLayout browserView;

    private FrameLayout contentLayout;
    private ImageButton backButton;

    /**
     * immersiveEnabled gates applyImmersiveMode; with transparentBackground true, onCreate first
     * shows a transparent view that initBrowser's setContentView later replaces.
     */
    private boolean immersiveEnabled = true;
    private boolean transparentBackground = false;

    private ValueCallback<Uri[]> fileChooserCallback;

    private void refreshSystemUi() {
        applyImmersiveMode();
    }

    /**
     * The title extra is added only when non-empty and the orientation only when not -1;
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance in the task, so
     * repeated calls do not stack browsers.
     */
    public static void startBrowser(Activity activity, String title, String url, int orientation) {
        QCLog.i(TAG, "startUrlBySDK: url = " + url + "=title=" + title + "=orientation=" + orientation);
        Intent intent = new Intent(activity, SDKBrowserActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        if (orientation != -1) {
            intent.putExtra(EXTRA_ORIENTATION, orientation);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 加载参数
     */
    private void loadExtras(Bundle bundle) {
        // getString returns null for a missing key, so the title and URL can reach BrowserLayout
        // as null.
        if (bundle != null && browserView != null) {
            browserView.setPageTitle(bundle.getString(EXTRA_TITLE));
            browserView.loadUrl(bundle.getString(EXTRA_URL));
        } else {
            QCLog.e(TAG, "bundle or mSDKBrowser is null");
        }
    }

    /**
     * 初始化view
     */
    private void initBrowser() {
        // Inflated with no parent; the file chooser listener stores the page's callback and the
        // URL listener forwards each loading URL to onPageFinished.
        View view = getLayoutInflater().inflate(R.layout.qcsdk_activity_sdk_browser, null);
        contentLayout = view.findViewById(R.id.ll_common_web_safe);
        browserView = new BrowserLayout(this, view);
        browserView.setFileChooserListener(new BrowserLayout.FileChooserListener() {
            @Override
            public void onFileChooser(ValueCallback<Uri[]> value) {
                setFileChooserCallback(value);
            }
        });
        browserView.setUrlListener(new BrowserLayout.UrlListener() {

            @Override
            public void onUrlLoading(WebView view, String url) {
                onPageFinished(view, url);
            }
        });
        // Goes through the overriding setContentView, so immersive flags are applied once the
        // browser view is in place.
        setContentView(view);
    }

    private void sendCloseBroadcast() {
        // The action is the app's package name plus ".qc.sdk", and setPackage keeps delivery
        // inside this app.
        Intent intent = new Intent(getApplicationContext().getPackageName() + ".qc.sdk");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("type", 33);
        getApplicationContext().sendBroadcast(intent);
    }

    public synchronized void setFileChooserCallback(ValueCallback value) {
        this.fileChooserCallback = value;
    }

    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
        refreshSystemUi();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // On API 24 and up the locale goes into a configuration context passed to super; below
        // that, the existing resources configuration is updated in place through
        // updateConfiguration.
        if (locale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration config = newBase.getResources().getConfiguration();
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            Context ctx = newBase;
            if (locale != null) {
                if (ctx == null) {
                    return;
                }
                if (ctx.getResources() == null) {
                    return;
                }
                Configuration appConfig = ctx.getResources().getConfiguration();
                if (appConfig == null) {
                    return;
                }
                appConfig.locale = locale;
                ctx.getResources().updateConfiguration(appConfig, ctx.getResources().getDisplayMetrics());
            }
            super.attachBaseContext(ctx);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getSystemUiFlags() {
        // Lays content out behind both system bars and hides them; sticky immersive lets bars
        // swiped into view hide again by themselves.
        return
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Does nothing when immersiveEnabled is false or the window or decor view is null; otherwise
     * this flag set replaces the current system-UI visibility.
     */
    public void applyImmersiveMode() {
        if (immersiveEnabled) {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    int visibility = getSystemUiFlags();
                    decorView.setSystemUiVisibility(visibility);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE && this.fileChooserCallback != null) {
            try {
                // A cancelled chooser brings no data: the page is told that nothing was picked.
                this.fileChooserCallback.onReceiveValue(data == null ? null : new Uri[]{data.getData()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first tries the page history through BrowserLayout.goBack; the activity closes only
        // when that returns false.
        if (browserView != null && !browserView.goBack()) {
            super.onBackPressed();

        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Activity curActivity = TaskDispatcher.getInstance().getFallbackActivity();

        if (curActivity != null){
            QCLog.i(TAG, "currGameActivity： " + curActivity.getRequestedOrientation());
        }
        // Above API 26 only (26 itself excluded), a concrete orientation requested by the fallback
        // activity is copied: landscape is 0, greater than UNSPECIFIED (-1), so it is copied,
        // while -1 or a missing activity gives UNSPECIFIED.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            if (curActivity != null && curActivity.getRequestedOrientation() > ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
                savedOrientation = curActivity.getRequestedOrientation();
                setRequestedOrientation(curActivity.getRequestedOrientation());
            } else {
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        ActivityUtil.addActivity(this);

        // Runs before initBrowser, so this transparent view shows only until the browser layout
        // replaces it.
        if (transparentBackground) {
            View contentView = new View(this);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        QCLog.d(getClass().getSimpleName(), "onCreate...");
        // On API 28 and up content may extend into short-edge cutouts; the two flags set here are
        // overwritten by the full set from applyImmersiveMode when initBrowser calls
        // setContentView with immersive mode on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Set full screen
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                // Allow the content to be displayed in the notch area (short edges)
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            initBrowser();

            // Saved state wins over launch extras, so a recreated activity reloads the URL and
            // title stored by onSaveInstanceState.
            Bundle bundle = null;
            if (savedInstanceState == null) {
                bundle = intent.getExtras();
            } else {
                bundle = savedInstanceState;
            }
            loadExtras(bundle);
            // Must follow initBrowser, whose setContentView puts R.id.ib_back into the view tree.
            backButton = findViewById(R.id.ib_back);
            backButton.setOnClickListener(this);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
        // The WebView is destroyed and the reference dropped before the close broadcast goes out.
        if (browserView != null) {
            browserView.destroyWebView();
            browserView = null;
        }
        sendCloseBroadcast();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that loadExtras reads back.
        if (browserView != null) {
            outState.putString(EXTRA_URL, browserView.getCurrentUrl());
            outState.putString(EXTRA_TITLE, browserView.getPageTitle());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        QCLog.d(getClass().getSimpleName(), "onWindowFocusChanged: " + hasFocus);
        // Only on gaining focus, so returning from a dialog or another window hides the bars
        // again.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Each setContentView variant reapplies the immersive flags after the content is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        refreshSystemUi();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        refreshSystemUi();
    }
}
