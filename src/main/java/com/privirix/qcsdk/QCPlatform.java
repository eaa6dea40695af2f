package com.privirix.qcsdk;

import android.app.Activity;
import android.app.Application;

import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.misc.HttpReqFailCb;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.GameIdValidator;

/**
 * Game-facing entry. Every call hands on to QCPlatformEx. The calls that take no activity use
 * the current one, or the dispatcher's fallback activity when none is live.
 */
public class QCPlatform {
    private static QCPlatform instance = new QCPlatform();

    public static QCPlatform getInstance() {
        return instance;
    }

    public void onAppCreate(Application application) {
        QCPlatformEx.getInstance().init2(application);
    }

    public void onAppTerminate(Application application) {
        QCPlatformEx.getInstance().unregisterApp(application);
    }

    /**
     * A null activity, or a kGameId that does not fit the package, throws
     * IllegalArgumentException before anything else runs; the same holds for initSdk.
     */
    public void checkPrivacy(Activity activity, String jsonParams, QCSDKCallback cb) {
        GameIdValidator.checkGameId(activity, jsonParams, "checkPrivacy");
        QCPlatformEx.getInstance().checkPrivacy(activity, jsonParams, cb);
    }

    public void initSdk(Activity activity, String jsonParams, QCSDKCallback cb) {
        GameIdValidator.checkGameId(activity, jsonParams, "initSdk");
        QCPlatformEx.getInstance().initSdk(activity, jsonParams, cb, false);
    }

    /**
     * Asks the server which page flag stands for and opens it. Failures reach failCb only.
     */
    public void openAppPage(String flag, HttpReqFailCb failCb) {
        QCPlatformEx.getInstance().jumpThirdParty(getActivity(), flag, failCb);
    }

    /**
     * Logs the current session out; the game gets callback 3.
     */
    public void logout() {
        QCPlatformEx.getInstance().logout(getActivity());
    }

    public void launchMiniProgram(String appId, String path) {
        QCPlatformEx.getInstance().openPage(getActivity(), appId, path);
    }

    /**
     * type picks the app (douyin, toutiao, xigua, bilibili, weibo, or url for the browser);
     * urlHtml is used for weibo only.
     */
    public void openLiveRoom(String url, String type, String urlHtml) {
        QCPlatformEx.getInstance().openChannel(getActivity(), url, type, urlHtml);
    }

    private Activity getActivity() {
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            activity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        return activity;
    }
}
