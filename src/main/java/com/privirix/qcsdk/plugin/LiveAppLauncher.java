/*
 * Launches an external app or the browser at a live-stream URL and records each attempt as a debug
 * log entry through QCPlatformEx.addSlsLog. Each app-specific open method first checks whether the
 * target package is installed. It then fires a VIEW intent, either at an explicit component
 * through launchComponent or by URI alone through openUri. Last, it builds an ordered map holding
 * the URL, the install result and second- and millisecond-resolution timestamps, and writes that
 * map as the log entry. The log is written whether or not anything was launched, and one shared
 * instance comes from getInstance.
 */
package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LiveAppLauncher {

    /**
     * Created on the first getInstance call and reused after that; the class keeps no other state.
     */
    static private LiveAppLauncher instance;

    public static LiveAppLauncher getInstance() {
        if (instance == null) {
            instance = new LiveAppLauncher();
        }
        return instance;
    }

    /**
     * Names className in packageName as the target, so Android delivers the intent to that
     * activity itself instead of resolving a handler from the data.
     */
    private Intent buildComponentIntent(Activity activity, String packageName, String className) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        ComponentName componentName = new ComponentName(packageName, className);
        intent.setComponent(componentName);
        return intent;
    }

    /**
     * The URL becomes the intent data the target activity reads; startActivity throws
     * ActivityNotFoundException when no such component exists, and nothing here catches it.
     */
    private void launchComponent(Activity activity, String packageName, String className, String liveUrl) {
        Intent intent = buildComponentIntent(activity, packageName, className);
        Uri uri = Uri.parse(liveUrl);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Besides returning the AppUtils result, a missing package shows the qc_sdk_no_install message
     * dialog, so every caller that uses this check also notifies the user.
     */
    private boolean checkAppInstalled(Activity activity, String packageName) {
        boolean ret = AppUtils.isAppInstalled(activity, packageName);
        if (!ret) {
            QCPlatformEx.getInstance().dialogToMessage(
                    activity,
                    activity.getString(R.string.qc_sdk_no_install)
            );
        }
        return ret;
    }

    /**
     * Implicit intent: the system picks whichever installed handler matches the URI, so an http
     * URL goes to a browser and a custom scheme goes to the app that registers it.
     */
    private void openUri(Activity activity, String liveUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(liveUrl));
        activity.startActivity(intent);
    }

    public void openBiliLive(Activity activity, final String liveUrl){
        // When the package is absent, the dialog appears and nothing is launched, but the log
        // below is still written with is_installed "false".
        boolean isInstalled = this.checkAppInstalled(activity, "tv.danmaku.bili");
        if (isInstalled) {
            launchComponent(
                    activity,
                    "tv.danmaku.bili",
                    "tv.danmaku.bili.ui.intent.IntentHandlerActivity",
                    liveUrl
            );
        }
        // timestamp is whole seconds by integer division, so 5500 ms gives "5" while time keeps
        // "5500"; LinkedHashMap keeps the fields in insertion order.
        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "跳至B站直播间");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "biliLive");
        slsLogDatas.put("room_url", liveUrl);
        slsLogDatas.put("is_installed", "" + isInstalled);
        slsLogDatas.put("package_name", "tv.danmaku.bili");
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);

    }

    public void openWeiboLive(Activity activity, final String liveUrl, String liveUrlHtml) {
        // A null activity returns before anything is opened or logged.
        if (activity == null) {
            return;
        }
        // With no fallback URL, the dialog-showing check is used and a missing app means nothing
        // opens.
        if (TextUtils.isEmpty(liveUrlHtml)) {
            if (this.checkAppInstalled(activity, "com.sina.weibo")) {
                openUri(activity, liveUrl);
            }
        } else {
            //优先打开APP直播间，APP不存在打开WAP直播间
            if (AppUtils.isAppInstalled(activity, "com.sina.weibo")) {
                // This branch calls AppUtils directly, so no dialog appears, because liveUrlHtml
                // is opened below when the app is absent.
                openUri(activity, liveUrl);
            } else {
                openUri(activity, liveUrlHtml);
            }
        }
        // Queried again for the log, independently of which branch ran above.
        boolean isInstalled = AppUtils.isAppInstalled(activity, "com.sina.weibo");

        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "跳至微博直播间");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "biliLive");
        slsLogDatas.put("room_url", liveUrl);
        // May be null or empty here, since the first branch allows both.
        slsLogDatas.put("url_html", liveUrlHtml);
        slsLogDatas.put("is_installed", "" + isInstalled);
        slsLogDatas.put("package_name", "com.sina.weibo");
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);
    }

    public void openDouyinLive(Activity activity, final String liveUrl) {
        // Plain URI launch with no explicit component, so the system chooses the handler for
        // liveUrl.
        boolean isInstalled = this.checkAppInstalled(activity, "com.ss.android.ugc.aweme");
        if (isInstalled) {
            this.openUri(
                    activity,
                    liveUrl
            );
        }

        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "跳至抖音直播间");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "douYinLive");
        slsLogDatas.put("room_url", liveUrl);
        slsLogDatas.put("is_installed", "" + isInstalled);
        slsLogDatas.put("package_name", "com.ss.android.ugc.aweme");
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);
    }

    public void openToutiaoLive(Activity activity, final String liveUrl) {
        boolean isInstalled = this.checkAppInstalled(
                activity,
                "com.ss.android.article.news"
        );
        // When the app is not running, a preliminary scheme URI is opened first and the component
        // launch follows 1000 ms later. When it is running, the delay is 0, but the launch is
        // still posted, so it runs on a later message-loop turn after this method and its log call
        // have returned.
        if (isInstalled) {
            //当前跳转实现之前，需要先打开另一个scheme
            boolean proOpen = AppUtils.isAppRunning(
                    activity,
                    "com.ss.android.article.news"
            );
            if (!proOpen) {
                // Hard-coded URI opened only to bring the app up before the real launch.
                String preScheme = "snssdk141://xigua_live?room_id=7043815370616097549";
                openUri(activity, preScheme);
            }
            long delay = proOpen ? 0 : 1000;

            // Handler() binds to the calling thread's Looper, so this method must run on a thread
            // that has one, such as the main thread; otherwise the constructor throws.
            Handler handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Captures activity and liveUrl from the enclosing call and starts the
                            // explicit component once the delay has passed.
                            launchComponent(
                                    activity,
                                    "com.ss.android.article.news",
                                    "com.bytedance.news.foundation.router.AppLinkActivity",
                                    liveUrl
                            );
                        }
                    },
                    delay
            );
        }

        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "跳至今日头条直播间");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "toutiaoLive");
        slsLogDatas.put("room_url", liveUrl);
        slsLogDatas.put("is_installed", "" + isInstalled);
        slsLogDatas.put("package_name", "com.ss.android.article.news");
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);
    }

    public void openXiguaLive(Activity activity, final String liveUrl) {
        boolean isInstalled = this.checkAppInstalled(
                activity,
                "com.ss.android.article.video"
        );
        // Same explicit-component path as openBiliLive, but with no delay or preliminary URI.
        if (isInstalled) {
            launchComponent(
                    activity,
                    "com.ss.android.article.video",
                    "com.ss.android.article.base.feature.link.AppLinkActivity",
                    liveUrl
            );
        }
        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "跳至西瓜视频直播间");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "xiguaLive");
        slsLogDatas.put("room_url", liveUrl);
        slsLogDatas.put("is_installed", "" + isInstalled);
        slsLogDatas.put("package_name", "com.ss.android.article.video");
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);
    }

    /**
     * 打开外部浏览器
     */
    public void  openExternalBrowser(Activity activity, final String url) {
        // Null activity returns before opening or logging; no install check is made, since any
        // handler for the URL may take it.
        if (activity == null) {
            return;
        }

        this.openUri(
                activity,
                url
        );

        // Unlike the other methods, this entry has no is_installed or package_name, and room_url
        // holds whatever URL was opened.
        long timeCurrentTimeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, String> slsLogDatas = new LinkedHashMap<>();
        slsLogDatas.put("message", "打开外部浏览器");
        slsLogDatas.put("level", "debug");
        slsLogDatas.put("timestamp", "" + (timeCurrentTimeMillis / 1000));
        slsLogDatas.put("time", "" + timeCurrentTimeMillis);
        slsLogDatas.put("event", "startSystemWeb");
        slsLogDatas.put("room_url", url);
        QCPlatformEx.getInstance().addSlsLog(slsLogDatas);
    }


}
