/*
 * Sends text, images and video to Weibo in one of two ways: through the Weibo SDK's shareMessage,
 * or through an explicit intent to the Weibo app's share screens. The public share methods, called
 * directly or through the ShareInterface overrides that unpack a WeiboShareInfo, check their input
 * and then choose a path by shareType: 30 goes to the SDK overload of weiboShare, and any other
 * value goes to the intent overload. init must run first, because it creates mWBAPI, which the
 * image and video methods query before sharing. Results reach the QCShareCallback from three
 * places: the SDK callback fed by onActivityResult, the intent path right after launch, and
 * onPause when shareState shows that an SDK share was started.
 */
package com.privirix.qcsdk.share.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.share.QCSharePlatform;
import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.data.WeiboShareInfo;
import com.privirix.qcsdk.share.misc.BitmapUtil;
import com.privirix.qcsdk.share.misc.CommonUtil;
import com.privirix.qcsdk.share.misc.FileUriUtil;
import com.privirix.qcsdk.share.misc.FilesUtil;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.share.misc.ShareInterface;
import com.privirix.qcsdk.share.screen.ui.QCShareImageScreenActivity;
import com.privirix.qcsdk.share.screen.ui.QCShareVideoScreenActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博分享
 */

public class WeiboShareDelegate implements ShareInterface {
    //授权所需参数，在 init 中从应用资源读取
    private static final String TAG = "WeiboShareDelegate";
    /**
     * Every init call overwrites this with the weibo_app_key resource, even an empty one, unlike
     * REDIRECT_URL and SCOPE, which keep their defaults when their resource is empty.
     */
    private static String APP_KEY = ""; // 应用的APP_KEY
    /**
     * Default callback page, replaced in init only when the weibo_redirect_url resource is
     * non-empty.
     */
    private static String REDIRECT_URL = "http://www.sina.com";// 应用的回调页
    /**
     * Comma-separated permission list handed to AuthInfo; init replaces it with the
     * weibo_redirect_scope resource only when that resource is non-empty.
     */
    private static String SCOPE = "email,"
            + "direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,"
            + "statuses_to_me_read,follow_app_official_microblog,"
            + "invitation_write";

    /**
     * Share kind tags that both weiboShare overloads compare with equals to choose a branch; a
     * value matching none of the three falls through the branches.
     */
    public static final String SHARE_TYPY_Text = "share_text";
    public static final String SHARE_TYPY_IMG = "share_img";
    public static final String SHARE_TYPY_VIDEO = "share_video";

    /**
     * Sub-tags for images: SINGLE selects the one-image branch (bitmap or file path) and MULTI the
     * list-of-paths branch, in both weiboShare overloads.
     */
    public static final String SHARE_IMG_TYPY_SINGLE = "share_img_data";
    public static final String SHARE_IMG_TYPY_MULTI = "share_img_path";

    /**
     * Created on the first getInstance call and reused afterwards, so callback, mHostActivity and
     * shareState are shared by every caller.
     */
    private static WeiboShareDelegate _instance;
    //微博分享api
    private IWBAPI mWBAPI;
    /**
     * Set by init; every result path checks it for null, so shares made before init report
     * nothing.
     */
    private QCShareCallback callback;
    // 游戏的界面（init 与 onResume 传入），截图分享界面发起的 SDK 分享由它接收结果
    private Activity mHostActivity;
    /**
     * Moves to 1 just before shareMessage, and back to 0 in onResume or when the SDK path throws;
     * onPause turns 1 into 2 and reports, so each SDK share reports "launched" at most once.
     */
    int shareState = 0; //0:未启动分享，1：已启动未回调 2：已启动已回调
    private WeiboShareDelegate() {
    }

    public static WeiboShareDelegate getInstance() {
        if (_instance == null) {
            _instance = new WeiboShareDelegate();
        }
        return _instance;
    }

    /**
     * Hands this instance to QCSharePlatform so that the platform can route ShareInterface calls
     * and lifecycle events here.
     */
    public void register () {
        //初始化分享平台及分享回调
        QCSharePlatform.getInstance().register(this);
    }

    //初始化微博分享
    public void init(final Activity activity, QCShareCallback shareCallback) {
        // Callback and host are stored before the SDK is set up, so they are already in place when
        // an SDK result arrives.
        this.callback = shareCallback;
        this.mHostActivity = activity;
        // The key is read before AuthInfo is built on the next lines, so the resource overrides
        // take effect for registration.
        APP_KEY = CommonUtil.getAppString(activity, "weibo_app_key");
        String redirectUrl = CommonUtil.getAppString(activity, "weibo_redirect_url");
        if (!TextUtils.isEmpty(redirectUrl)) {
            REDIRECT_URL = redirectUrl;
        }
        String scope = CommonUtil.getAppString(activity, "weibo_redirect_scope");
        if (!TextUtils.isEmpty(scope)) {
            SCOPE = scope;
        }
        // Built only after all three values are settled, because AuthInfo receives them at
        // construction.
        AuthInfo weiboAuth = new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(activity);
        // Registration reports through SdkListener; both outcomes are only logged, so an init
        // failure never reaches callback and later share calls still go ahead.
        mWBAPI.registerApp(activity, weiboAuth, new SdkListener() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "Weibo sdk init result :  onInitSuccess, APP_KEY =" + APP_KEY);
            }

            @Override
            public void onInitFailure(Exception e) {
                Log.e(TAG, "Weibo sdk init result :  onInitFailure");
            }
        });
    }

    /**
     * 微博分享的回调 分为三个结果
     * 取消 成功 错误
     */
    private WbShareCallback wbShareCallback = new WbShareCallback() {
        // Reached through doResultIntent in onActivityResult when the SDK reports success; it
        // reports code 1 with a message-only JSON.
        @Override
        public void onComplete() {
            try {
                if (callback != null) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("message", "分享成功");
                    callback.shareCallback(2, 1, retObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError error) {
            // Copies the SDK's code, message and detail into the JSON so that the caller sees why
            // the share failed, and reports code -2.
            try {
                if (callback != null) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("code", error.errorCode);
                    retObj.put("message", error.errorMessage);
                    retObj.put("errorDetail", error.errorDetail);
                    callback.shareCallback(2, -2, retObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel() {
            // Cancel reports code -1; a JSONException from building any of these payloads is only
            // printed, and no callback is made.
            try {
                if (callback != null) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("message", "分享取消");
                    callback.shareCallback(2, -1, retObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    //授权
    private void startAuth (final Activity activity) {
        // Starts OAuth through the SDK; each outcome only shows a toast, and the access token from
        // onComplete is not kept anywhere.
        mWBAPI.authorize(activity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                CommonUtil.showMessage(activity, "微博授权成功");
            }
            @Override
            public void onError(UiError uiError) {
                CommonUtil.showMessage(activity, "微博授权出错");
            }

            @Override
            public void onCancel() {
                CommonUtil.showMessage(activity, "微博授权取消");
            }
        });
    }

    /*********************** 文字 start ****************************************/
    /**
     * 微博文字分享
     *
     * @param activity
     * @param shareChannel  分享渠道：40 为微友，否则为微博
     * @param shareType     分享类型：30 使用微博SDK分享，否则通过intent启动微博
     * @param text          文字内容
     */
    public void shareText(Activity activity, int shareChannel, int shareType, String text) {
        // Null and "" are both rejected. The resource string is a format template, so for example
        // a template with one %s receives "text" as the name of the missing parameter.
        if (TextUtils.isEmpty(text)) {
            String warnMsg = CommonUtil.getAppString(activity, "qc_share_params_null");
            String message = String.format(Locale.getDefault(), warnMsg, "text");
            CommonUtil.showMessage(activity, message);
            return;
        }
        // The SDK overload has no channel parameter, so shareChannel only matters on the intent
        // path; the text travels in the sText slot in both overloads.
        if (shareType == 30) {
            weiboShare(activity, SHARE_TYPY_Text, null, text, null, null, null);
        }else{
            weiboShare(activity, shareChannel, SHARE_TYPY_Text, null, text, null, null);
        }
    }

    /*********************** 文字 end ****************************************/

    /*********************** 图片 start ****************************************/
    /**
     * 微博分享图片bitmap
     *
     * @param activity
     * @param mBitmap 图片数据
     */
    public void shareImageData(Activity activity, Bitmap mBitmap) {
        // Bitmap input can only take the SDK path, because the intent overload accepts file paths
        // and has no bitmap parameter.
        if (mBitmap == null) {
            String warnMsg = CommonUtil.getAppString(activity, "qc_share_params_img_null");
            String message = String.format(Locale.getDefault(), warnMsg, "mBitmap");
            CommonUtil.showMessage(activity, message);
            return;
        }

        // Uses the SDK's install check; the intent path runs its own package check later.
        if (!mWBAPI.isWBAppInstalled()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "web_not_install"));
            return;
        }
        weiboShare(activity, SHARE_TYPY_IMG, SHARE_IMG_TYPY_SINGLE, null, null, mBitmap, null);
    }

    /**
     * 微博分享图片路径
     *
     * @param activity
     * @param shareChannel   分享渠道：40 为微友，否则为微博
     * @param shareType      分享类型：30 使用微博SDK分享，否则通过intent启动微博
     * @param imagePath      图片路径
     */
    public void shareImagePath(Activity activity, int shareChannel, int shareType, String imagePath) {
        // Rejects a null or empty path before touching the file system.
        if (TextUtils.isEmpty(imagePath)) {
            String warnMsg = CommonUtil.getAppString(activity, "qc_share_params_img_null");
            String message = String.format(Locale.getDefault(), warnMsg, "imagePath");
            CommonUtil.showMessage(activity, message);
            return;
        }

        // Existence is checked here, so neither overload has to handle a missing file for single
        // images.
        File file = new File(imagePath);
        if (!file.exists()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "qc_share_imgfile_null"));
            return;
        }
        // Both calls pass the path in the last slot, which each overload reads as the single-image
        // path.
        if (shareType == 30) {
            weiboShare(activity, SHARE_TYPY_IMG, SHARE_IMG_TYPY_SINGLE, null, null, null, imagePath);
        } else {
            weiboShare(activity, shareChannel, SHARE_TYPY_IMG, SHARE_IMG_TYPY_SINGLE, null, null, imagePath);
        }
    }


    /**
     * 微博分享图片路径集合
     *
     * @param activity
     * @param shareChannel  分享渠道：40 为微友，否则为微博
     * @param shareType     分享类型：30 使用微博SDK分享，否则通过intent启动微博
     * @param imagePaths    图片路径集合
     */
    public void shareImagePaths(Activity activity, int shareChannel, int shareType, String[] imagePaths) {
        // Checks run in this order: app installed, then multi-image support, then input. A device
        // without Weibo therefore gets the install message even when the paths are empty.
        if (!mWBAPI.isWBAppInstalled()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "web_not_install"));
            return;
        }
        // This version check runs for both paths, although only the SDK path builds a
        // MultiImageObject.
        if (!mWBAPI.isWBAppSupportMultipleImage()) { // 微博版本不支持多图分享
            String warnMsg = CommonUtil.getAppString(activity, "share_imgfiles_not_support");
            String message = String.format(Locale.getDefault(), warnMsg, "微博");
            CommonUtil.showMessage(activity, message);
            return;
        }

        // Only null or empty arrays are caught here; missing files are detected later, inside the
        // intent branch.
        if (imagePaths == null || imagePaths.length == 0) {
            String warnMsg = CommonUtil.getAppString(activity, "qc_share_params_img_null");
            String message = String.format(Locale.getDefault(), warnMsg, "imagePaths");
            CommonUtil.showMessage(activity, message);
            return;
        }
        if (shareType == 30) {
            // The SDK overload takes a List and the intent overload takes the array, so the same
            // paths are wrapped here and passed unchanged below.
            weiboShare(activity, SHARE_TYPY_IMG, SHARE_IMG_TYPY_MULTI, null, Arrays.asList(imagePaths), null, null);
        } else {
            weiboShare(activity, shareChannel, SHARE_TYPY_IMG, SHARE_IMG_TYPY_MULTI, null, imagePaths, null);
        }
    }
    /*********************** 图片 end ****************************************/


    /*********************** 视频 start ****************************************/
    /**
     * 微博分享视频路径
     *
     * @param activity
     * @param shareChannel  分享渠道：40 为微友，否则为微博
     * @param shareType     分享类型：30 使用微博SDK分享，否则通过intent启动微博
     * @param videoPath     视频路径
     */
    public void shareVideoPath(Activity activity, int shareChannel, int shareType, String videoPath) {
        // Install check comes before input validation, as in shareImagePaths.
        if (!mWBAPI.isWBAppInstalled()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "web_not_install"));
            return;
        }

        // The video path is later carried in the sText slot of both overloads, because neither has
        // a dedicated video parameter.
        if (TextUtils.isEmpty(videoPath)) {
            String warnMsg = CommonUtil.getAppString(activity, "qc_share_params_video_null");
            String message = String.format(Locale.getDefault(), warnMsg, "videoPath");
            CommonUtil.showMessage(activity, message);
            return;
        }
        File file = new File(videoPath);
        if (!file.exists()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "qc_share_videofile_null"));
            return;
        }
        if (shareType == 30) {
            weiboShare(activity, SHARE_TYPY_VIDEO,  null, videoPath, null, null, null);
        }else{
            weiboShare(activity, shareChannel, SHARE_TYPY_VIDEO,  null, videoPath, null, null);
        }

    }
    /*********************** 视频 end ****************************************/

    /**
     * 启动微博分享
     * weibo分享文字，图片，视频可以通过启动微博自行完成分享,将分享封装为intent.不需要调用sdk的分享接口
     * @param activity
     * @param shareChannel  分享渠道：40 为微友，否则为微博
     * @param shareType     分享类型
     * @param shareDataType 分享数据类型
     * @param sText         文字或视频路径
     * @param imageList     多图片路径
     * @param path          图片路径
     */
    private void weiboShare(Activity activity, int shareChannel, String shareType, String shareDataType, String sText, String[] imageList, String path) {
        // Everything below runs inside one try, so any exception, including a failing Uri
        // conversion or startActivity, ends in the catch at the bottom with code -2.
        try {
            // Package-name check, separate from mWBAPI.isWBAppInstalled, so text shares, which
            // skip the SDK check, are still stopped here when the app is missing.
            if (!CommonUtil.isAppPackageInstalled(activity, "com.sina.weibo")) { //判断是否安装微博
                CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "web_not_install"));
                return;
            }
            Intent shareIntent = new Intent();
            // SUBJECT is added only for non-empty text, while TEXT is always set; callers have
            // already rejected empty text.
            if (SHARE_TYPY_Text.equals(shareType)) {
                shareIntent.setAction("android.intent.action.SEND");
                if (!TextUtils.isEmpty(sText)) {
                    shareIntent.putExtra("android.intent.extra.SUBJECT", sText);
                }
                shareIntent.putExtra("android.intent.extra.TEXT", sText);
                // Channel 40 targets the weiyou dispatcher component and any other value targets
                // the composer; the same choice is repeated in every branch below.
                if (shareChannel == 40) { // 微友
                    shareIntent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher"));
                } else { //微博
                    shareIntent.setComponent(new ComponentName(
                            "com.sina.weibo",
                            "com.sina.weibo.composerinde.ComposerDispatchActivity"));
                }
                // setFlags replaces all earlier flags, so it must come before addFlags; in the
                // other order the URI grant flags would be wiped.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIntent.setType("text/plain"); //微博设置类型
                // The chooser wraps an intent with an explicit component, so it resolves only to
                // that Weibo activity.
                activity.startActivity(Intent.createChooser(shareIntent, "Send..."));
            } else if (SHARE_TYPY_IMG.equals(shareType)) {
                if (SHARE_IMG_TYPY_SINGLE.equals(shareDataType)) { //单图
                    Uri uriFile;
                    shareIntent.setAction("android.intent.action.SEND"); //微博设置Action
                    // Converts the file path into a Uri that another app can open; the read/write
                    // grants below apply to this Uri.
                    uriFile = FileUriUtil.getWeiboFileUri(activity, path); //微博设置uriFile
                    Log.i(TAG, "grantUriPermission");

                    if (shareChannel == 40) { // 微友
                        shareIntent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher"));
                    } else { //微博
                        shareIntent.setComponent(new ComponentName(
                                "com.sina.weibo",
                                "com.sina.weibo.composerinde.ComposerDispatchActivity"));
                    }
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The image goes out as a stream extra, and no text is attached in the
                    // single-image branch.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile); //微博设置路径
                    shareIntent.setType("image/*"); //微博设置类型
                    //声明intent 以供所有intent都选择
                    Intent intent = Intent.createChooser(shareIntent, "分享图片");
                    //手动授予权限
                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // startActivity is called from the passed activity, which is finished
                    // afterwards if it is a screenshot screen.
                    activity.startActivity(intent); //启动分享界面
                } else if (SHARE_IMG_TYPY_MULTI.equals(shareDataType)) { //多图
                    // Copied into ArrayList<CharSequence> because putCharSequenceArrayListExtra
                    // below requires that type.
                    ArrayList<CharSequence> files = new ArrayList<>(Arrays.asList(imageList));
                    ArrayList<Uri> uris = new ArrayList<>();

                    //检查文件并返回图片uri
                    for (CharSequence file : files) {
                        // One missing file aborts the whole share before anything launches, and no
                        // callback is made. For example, with three paths where the second is
                        // missing, the message names that path, and neither URIs nor grants are
                        // produced.
                        if (!new File(file.toString()).exists()) {
                            String warnMsg = CommonUtil.getAppString(activity, "qc_share_file_not_exist");
                            String message = String.format(Locale.getDefault(), warnMsg, file);
                            CommonUtil.showMessage(activity, message);
                            return;
                        }
                        // URIs are collected in the same order as the paths, so index i of uris
                        // matches index i of files.
                        Uri uriFile = FileUriUtil.getWeiboFileUri(activity, file.toString());
                        Log.i(TAG, "grantUriPermission");
                        uris.add(uriFile);
                    }

                    ComponentName intendWb = null; //微博设置Intent
                    if (shareChannel == 40) { // 微友
                        intendWb = new ComponentName("com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher");
                    } else { //微博
                        intendWb = new ComponentName(
                                "com.sina.weibo",
                                "com.sina.weibo.composerinde.ComposerDispatchActivity");
                    }
                    shareIntent.setAction("android.intent.action.SEND_MULTIPLE"); //微博设置Action
                    shareIntent.setComponent(intendWb); //微博设置intent
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uris); //微博设置路径
                    // The raw path strings are also sent, as a list under EXTRA_TEXT, next to the
                    // URI stream.
                    shareIntent.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, files);
                    shareIntent.setType("image/*"); //微博设置类型
                    //声明intent 以供所有intent都选择
                    Intent intent = Intent.createChooser(shareIntent, "分享图片");

                    //手动授予权限
                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants every Uri to every resolved package; three images and two resolved
                    // packages give six grant calls.
                    for (Uri uri : uris) {
                        for (ResolveInfo resolveInfo : resInfoList) {//微博设置
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    activity.startActivity(intent); //启动分享界面
                }
            } else if (SHARE_TYPY_VIDEO.equals(shareType)) {
                shareIntent.setAction("android.intent.action.SEND"); //微博设置Action
                // The video path arrives in sText, as documented for this overload.
                Uri videoUri = FileUriUtil.getWeiboFileUri(activity, sText); //微博设置uriVideo
                Log.i(TAG, "grantUriPermission");

                if (shareChannel == 40) { // 微友
                    shareIntent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.weiyou.share.WeiyouShareDispatcher"));
                } else { //微博
                    shareIntent.setComponent(new ComponentName(
                            "com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
                }
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri); //把URI添加入分享选择界面的路径
                //微博设置类型
                shareIntent.setType("video/*");
                //声明intent 以供所有intent都选择
                Intent intent = Intent.createChooser(shareIntent, "分享视频");

                //手动授予权限
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Same manual grant as the single-image branch, one call per resolved package.
                for (ResolveInfo resolveInfo : resInfoList) { //微博设置
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                activity.startActivity(intent); //启动分享界面
            }
            // The intent path reports "launched" right after startActivity. Nothing later reports
            // whether the post was actually sent.
            if (null != callback) {
                try {
                    // Screenshot share screens are closed before the report; the share activity
                    // has already been started from them.
                    if (activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity) { //判断是否属于截图分享界面
                        if(!activity.isFinishing()){
                            activity.finish();
                        }
                    }
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("message", "分享已发起");
                    // Code 0 is the "launched" report; this path never sets shareState, so onPause
                    // adds no second report for intent shares.
                    callback.shareCallback(2, 0, resultObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            if (callback != null) {
                callback.shareCallback(2, -2, "{}");
            }
        }
    }

    /**
     * 微博分享
     *
     * @param activity
     * @param shareType     分享类型
     * @param shareDataType 分享数据类型
     * @param sText         文字或视频路径
     * @param imageList     多图片路径
     * @param bitmap        图片bitmap
     * @param path          图片路径
     */
    private void weiboShare(Activity activity, String shareType, String shareDataType, String sText, List<String> imageList, Bitmap bitmap, String path) {
        try {
            // One WeiboMultiMessage carries whichever single object the branch below fills; the
            // others stay unset.
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            if (SHARE_TYPY_Text.equals(shareType)) {//分享文本
                TextObject textObject = new TextObject();
                // No emptiness check here; shareText has already rejected empty text.
                textObject.text = sText;
                weiboMessage.textObject = textObject;
            } else if (SHARE_TYPY_IMG.equals(shareType)) {//分享图片，多图
                if (SHARE_IMG_TYPY_SINGLE.equals(shareDataType)) {
                    // A caller-supplied bitmap is shared as image data, without scaling or size
                    // checks.
                    if (bitmap != null) { //bitmap
                        weiboMessage.imageObject = getBitmapImageObject(bitmap);
                    } else { //imagePath
                        // The file is decoded and scaled with factor 0.5 before encoding, so the
                        // size limit below applies to the scaled image and not to the original
                        // file.
                        bitmap = BitmapUtil.scaleBitmap(BitmapUtil.file2Bitmap(activity, path), 0.5F); //压缩图片
                        // The encoded bytes are used only for the size comparison; the bitmap
                        // itself, or the file, is what is shared.
                        byte[] arrayBmp = BitmapUtil.bmpToByteArray(bitmap, false);
                        //图片数据上限
                        int mWboBitmapMaxSize = 2072028;
                        // Images that are too large switch to a one-element multi-image message
                        // that points to the file, so the SDK reads the file through a Uri instead
                        // of receiving the pixel data.
                        if (arrayBmp != null && arrayBmp.length > mWboBitmapMaxSize) {// bitmap 太大 按imageFile分享
                            // The file-size warning does not stop the share. A 2.5 MB file, for
                            // instance, exceeds 1.976, shows the message, and still continues to
                            // the multi-image fallback.
                            double size = FilesUtil.getFileOrFilesSize(path, FilesUtil.SIZETYPE_MB);
                            if (size > 1.976) {
                                String warnMsg = CommonUtil.getAppString(activity, "qc_share_img_size");
                                String message = String.format(Locale.getDefault(), warnMsg, "1.976MB");
                                CommonUtil.showMessage(activity, message);
                            }
                            List<String> wbImageList = new ArrayList<>();
                            wbImageList.add(path);
                            weiboMessage.multiImageObject = getMultiImageObject(activity, wbImageList);
                        } else {
                            // Reached when the encoded array is null or within the limit; a null
                            // bitmap here means decoding or scaling produced none, and the raw
                            // path is used instead.
                            if (bitmap != null) {
                                weiboMessage.imageObject = getBitmapImageObject(bitmap);
                            }else{ //按图片路径分享
                                weiboMessage.imageObject = getPathImageObject(activity, path);
                            }
                        }
                    }
                } else if (SHARE_IMG_TYPY_MULTI.equals(shareDataType)) {
                    // The paths are converted to URIs by getMultiImageObject; no existence check
                    // is done on this path.
                    weiboMessage.multiImageObject = getMultiImageObject(activity, imageList);
                }
            } else if (SHARE_TYPY_VIDEO.equals(shareType)) {//分享视频 多媒体
                VideoSourceObject videoSourceObject = new VideoSourceObject();
                // The SDK receives a Uri here, not the raw path that the image path branch uses.
                videoSourceObject.videoPath = FileUriUtil.getWeiboFileUri(activity, sText);
                weiboMessage.videoSourceObject = videoSourceObject;
            } else {
                // An unknown kind stops before shareState changes, so neither a callback nor an
                // onPause report follows.
                CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "share_other_type_not_support"));
                return;
            }
            // Set before the handoff, so the onPause caused by switching to Weibo sees 1 and
            // reports launched.
            shareState = 1;
            // The final argument passed to shareMessage is false. Screenshot screens are closed
            // after the message is handed to the SDK, so a share from one is started from the
            // host, whose onActivityResult the game forwards; the result comes back there.
            mWBAPI.shareMessage(activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity
                    ? mHostActivity : activity, weiboMessage, false);
            // The screenshot screen is finished only after shareMessage has been called with the
            // host.
            if (activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity) { //判断是否属于截图分享界面
                if(!activity.isFinishing()){
                    activity.finish();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // The share did not start: no later onPause reports it as launched, and the caller
            // learns of the failure.
            shareState = 0;
            if (callback != null) {
                callback.shareCallback(2, -2, "{}");
            }
        }

    }

    private ImageObject getBitmapImageObject(Bitmap bitmap) {
        // Passes the bitmap to the SDK as raw image data.
        ImageObject imageObject = new ImageObject();
        imageObject.setImageData(bitmap);
        return imageObject;
    }

    private ImageObject getPathImageObject(Activity activity, String path) {
        // Passes the path as is, with no Uri conversion, unlike getMultiImageObject.
        ImageObject imageObject = new ImageObject();
        imageObject.setImagePath(path);
        return imageObject;
    }

    /**
     * 以文件Uri的形式构建多图对象
     *
     * @param activity
     * @param pathList 路径集合
     */
    private MultiImageObject getMultiImageObject(Activity activity, List<String> pathList) {
        // Each path goes through getWeiboFileUri in list order; an exception there reaches the
        // catch in the SDK overload.
        MultiImageObject multiImageObject = new MultiImageObject();
        ArrayList<Uri> imageList = new ArrayList<>();
        // 转换成Uri
        for (String path : pathList) {
            imageList.add(FileUriUtil.getWeiboFileUri(activity, path));
        }
        multiImageObject.imageList = imageList;
        return multiImageObject;
    }

    //InitShareCallback初始化分享平台回调
    @Override
    public void initShareSDK(Activity activity, QCShareCallback callback) {
        // Entry used by the share platform; it only forwards to init, so the same ordering rules
        // apply.
        init(activity, callback);
    }

    @Override
    public void shareText(Activity activity, BaseShareInfo baseShareInfo) {
        Log.e(TAG, "shareText");
        // The cast requires a WeiboShareInfo; any other subtype throws ClassCastException, which
        // this method does not catch.
        WeiboShareInfo weiboShareInfo = (WeiboShareInfo) baseShareInfo;
        shareText(activity, weiboShareInfo .getChannelType(), weiboShareInfo .getWeiboType(), weiboShareInfo .getText());
    }

    @Override
    public void login(Activity activity, BaseShareInfo.PlatformType platformType) {
    }


    @Override
    public String getShareChannelName() {
        return "WEB";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onApplicationCreate(Application application) {
    }

    @Override
    public void onResume(Activity activity) {
        // Returning to the game clears any pending state, so a share that never triggered onPause
        // will not report launched later. A typical run is shareMessage (1), onPause (2 with
        // report 0), onResume (0).
        shareState = 0;
        // Updates the host, so the SDK share from a screenshot screen starts from the latest
        // resumed activity.
        mHostActivity = activity;
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPause() {
        // Only the 1-to-2 transition reports, so repeated pauses before onResume add no extra
        // callbacks.
        if(shareState == 1){
            shareState = 2;
            if (callback != null) {
                try {
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("message", "分享已发起");
                    callback.shareCallback(2, 0, resultObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (null != mWBAPI) {
            // Both the auth and the share result handlers receive every result, and the SDK
            // handles each through its own listener.
            mWBAPI.authorizeCallback(activity, requestCode, resultCode, data);
            if (wbShareCallback != null) {
                Log.e(TAG, "onActivityResult requestCode : " + requestCode + "，resultCode: " + resultCode);
                // This is the only route by which wbShareCallback receives success, error or
                // cancel results.
                mWBAPI.doResultIntent(data, wbShareCallback);
            }
        }
    }

    //单图分享：有bitmap时分享图片数据，否则分享图片路径
    @Override
    public void shareSingleImage(Activity activity, BaseShareInfo baseShareInfo) {
        WeiboShareInfo weiboShareInfo = (WeiboShareInfo) baseShareInfo;
        // A bitmap takes priority; imagePath is used only when getmBitmap returns null.
        if (weiboShareInfo .getmBitmap() != null) {
            shareImageData(activity, weiboShareInfo .getmBitmap());
        } else {
            shareImagePath(activity, weiboShareInfo .getChannelType(), weiboShareInfo .getWeiboType(), weiboShareInfo .getImagePath());
        }
    }

    //多图分享
    @Override
    public void shareMultiImage(Activity activity, BaseShareInfo baseShareInfo) {
        WeiboShareInfo weiboShareInfo = (WeiboShareInfo) baseShareInfo;
        // The multi-image checks, including install and version support, all run in
        // shareImagePaths.
        shareImagePaths(activity, weiboShareInfo .getChannelType(), weiboShareInfo .getWeiboType(), weiboShareInfo .getImagePaths());
    }

    //微博的分享处理单视频
    @Override
    public void shareSingleVideo(Activity activity, BaseShareInfo baseShareInfo) {
        WeiboShareInfo weiboShareInfo = (WeiboShareInfo) baseShareInfo;
        // Validation and the path choice by shareType are done in shareVideoPath.
        shareVideoPath(activity, weiboShareInfo .getChannelType(), weiboShareInfo .getWeiboType(), weiboShareInfo .getVideoPath());
    }

    //微博不支持多视频分享
    @Override
    public void shareMultiVideo(Activity activity, BaseShareInfo baseShareInfo) {
        // Only a toast is shown; callback is not invoked for unsupported kinds.
        String warnMsg = CommonUtil.getAppString(activity, "share_videofiles_not_support");
        String message = String.format(Locale.getDefault(), warnMsg, "微博");
        CommonUtil.showMessage(activity, message);
    }

    //微博不支持图片链接分享
    @Override
    public void shareImageUrl(Activity activity, BaseShareInfo baseShareInfo) {
        // Image URLs are not supported for Weibo; the message template receives "微博" as its
        // argument, and no callback follows.
        String warnMsg = CommonUtil.getAppString(activity, "share_imgurl_not_support");
        String message = String.format(Locale.getDefault(), warnMsg, "微博");
        CommonUtil.showMessage(activity, message);
    }

    //微博不支持视频链接分享
    @Override
    public void shareVideoUrl(Activity activity, BaseShareInfo baseShareInfo) {
        // Video URLs are not supported either; as above, only the formatted message is shown.
        String warnMsg = CommonUtil.getAppString(activity, "share_videourl_not_support");
        String message = String.format(Locale.getDefault(), warnMsg, "微博");
        CommonUtil.showMessage(activity, message);
    }

}
