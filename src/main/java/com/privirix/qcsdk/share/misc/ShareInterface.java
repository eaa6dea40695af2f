/*
 * Defines the contract every share platform plugin implements. initShareSDK hands over the
 * QCShareCallback that reports login and share results. Next come third-party login and the share
 * methods for text, single or multiple images and videos, and image or video URLs, each driven by
 * a BaseShareInfo. The remaining methods are Application and Activity lifecycle, activity-result
 * and permission hooks that the host forwards to the plugin.
 */
package com.privirix.qcsdk.share.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.privirix.qcsdk.share.data.BaseShareInfo;

/**
 * 各分享平台插件（以及 QCSharePlatform 本身）实现的接口。
 * 插件另需提供静态 getInstance() 和 public register()，由 QCSharePlatform 通过反射调用。
 */
public interface ShareInterface {

    /**
     * 插件的渠道名："WX"、"QQ"、"QZONE"、"WEB"（微博）、"DOUYIN"、"KUAISHOU"、"XHS"
     */
    String getShareChannelName();

    void initShareSDK(Activity activity, QCShareCallback callback);

    void login(Activity activity, BaseShareInfo.PlatformType platformType);

    void shareText(Activity activity, BaseShareInfo shareInfo);

    void shareSingleImage(Activity activity, BaseShareInfo shareInfo);

    void shareMultiImage(Activity activity, BaseShareInfo shareInfo);

    void shareSingleVideo(Activity activity, BaseShareInfo shareInfo);

    void shareMultiVideo(Activity activity, BaseShareInfo shareInfo);

    void shareImageUrl(Activity activity, BaseShareInfo shareInfo);

    void shareVideoUrl(Activity activity, BaseShareInfo shareInfo);

    void onApplicationCreate(Application application);

    void onRestart();

    void onResume(Activity activity);

    void onPause();

    void onDestroy();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
