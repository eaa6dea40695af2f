/*
 * Shares local images and videos to the Xhs app by building explicit ACTION_SEND or
 * ACTION_SEND_MULTIPLE intents aimed at its RouterPageActivity and wrapping them in a system
 * chooser. XhsShareDelegate is a lazily created singleton that implements ShareInterface. The
 * shareSingleImage, shareMultiImage and shareSingleVideo entry points cast the BaseShareInfo to
 * XhsShareInfo and pass its paths to shareImagePath, shareImagePaths or shareVideoPath. Each of
 * those checks that the app is installed and the files exist, turns paths into content or file
 * URIs, grants read access, launches the chooser and then reports through the QCShareCallback
 * stored by init. The callback must be set through initShareSDK or init before sharing; otherwise
 * no result is reported and the calling screen activity is not finished.
 */
package com.privirix.qcsdk.share.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.privirix.qcsdk.share.QCSharePlatform;
import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.data.XhsShareInfo;
import com.privirix.qcsdk.share.misc.CommonUtil;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.share.misc.ShareInterface;
import com.privirix.qcsdk.share.screen.ui.QCShareImageScreenActivity;
import com.privirix.qcsdk.share.screen.ui.QCShareVideoScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小红书分享delegate
 */
public class XhsShareDelegate implements ShareInterface {
    /**
     * Package name used for the installation check, as the target of the explicit intents and as
     * the receiver of the direct URI grants.
     */
    private static final String XHS_APP_PACKAGE_NAME = "com.xingin.xhs";
    private static XhsShareDelegate _instance;
    private static final int THUMB_SIZE = 150;
    private static final String TAG = "XhsShareDelegate";

    /**
     * Set by init. Both shareCallbackData and the success reports in the share methods go through
     * it, and they are skipped while it is null.
     */
    private QCShareCallback callback;

    private XhsShareDelegate(){}

    public QCShareCallback getCallback() {
        return callback;
    }

    /**
     * 回调
     * @param shareType
     * @param errCode
     * @param shareData
     */
    public void shareCallbackData(final int shareType, final int errCode, final String shareData) {
        // Forwards the three values unchanged; with no callback set, the report is dropped
        // silently.
        if (callback != null) {
            callback.shareCallback(shareType, errCode, shareData);
        }
    }

    /**
     * Creates the single delegate on the first call and returns that same object on every later
     * call. The constructor is private, so this is the only way to obtain one.
     */
    public static XhsShareDelegate getInstance() {
        if (_instance == null) {
            _instance = new XhsShareDelegate();
        }

        return _instance;
    }

    /**
     * The application, activity-result, permission and lifecycle hooks below are left empty, so
     * these events have no effect on sharing through this channel.
     */
    @Override
    public void onApplicationCreate(Application application) {

    }

    public void register() {

        // Hands this delegate to the register method of the QCSharePlatform singleton.
        QCSharePlatform.getInstance().register(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void initShareSDK(Activity activity, QCShareCallback callback) {
        // Delegates to init, which only stores the callback; the activity argument is not used.
        init(activity, callback);
    }

    @Override
    public void login(Activity activity, BaseShareInfo.PlatformType loginPlatformType) {

    }

    /**
     * The text, image-URL, multi-video and video-URL entries of ShareInterface are empty here, so
     * those share types do nothing through this channel.
     */
    @Override
    public void shareText(Activity activity, BaseShareInfo baseShareInfo) {

    }

    @Override
    public void shareSingleImage(Activity activity, BaseShareInfo baseShareInfo) {
        // The cast throws ClassCastException if a different BaseShareInfo subclass is passed, so
        // callers must build an XhsShareInfo for this channel.
        XhsShareInfo shareInfo = (XhsShareInfo) baseShareInfo;
        shareImagePath(activity, shareInfo.getImagePath());
    }

    @Override
    public void shareImageUrl(Activity activity, BaseShareInfo baseShareInfo) {

    }

    @Override
    public void shareMultiImage(Activity activity, BaseShareInfo baseShareInfo) {
        XhsShareInfo shareInfo = (XhsShareInfo) baseShareInfo;
        // A null or empty array is reported to the user by shareImagePaths rather than thrown.
        shareImagePaths(activity, shareInfo.getImagePaths());
    }

    @Override
    public void shareSingleVideo(Activity activity, BaseShareInfo baseShareInfo) {
        XhsShareInfo shareInfo = (XhsShareInfo) baseShareInfo;
        shareVideoPath(activity, shareInfo.getVideoPath());
    }

    @Override
    public void shareMultiVideo(Activity activity, BaseShareInfo baseShareInfo) {

    }

    @Override
    public void shareVideoUrl(Activity activity, BaseShareInfo baseShareInfo) {

    }

    @Override
    public String getShareChannelName() {
        return "XHS";
    }

    /**
     * 配置App
     *
     * @param callback
     */
    public void init(Activity activity, QCShareCallback callback) {
        // Overwrites any earlier callback, so only the most recent caller of init receives
        // results.
        this.callback = callback;

        Log.d(TAG, "Xhs sdk init result");
    }

    /**
     * 分享文本内容
     * @param activity
     * @param text
     */
    public void shareText(Activity activity, String text) {
        // Shows a message and returns when the app is not installed or the text is empty.
        if (!CommonUtil.isAppPackageInstalled(activity, XHS_APP_PACKAGE_NAME)) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "xhs_not_install"));
            return;
        }

        if (TextUtils.isEmpty(text)) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), CommonUtil.getAppString(activity, "qc_share_params_null"), "text"));
            return;
        }
    }

    /**
     * 分享本地单个图片
     * @param activity
     * @param imagePath
     */
    public void shareImagePath(Activity activity, String imagePath) {
        // Validation runs in this order: installed app, non-empty path, existing file. Each
        // failure shows a localized message and returns without launching anything or calling the
        // callback.
        if (!CommonUtil.isAppPackageInstalled(activity, XHS_APP_PACKAGE_NAME)) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "xhs_not_install"));
            return;
        }

        if (TextUtils.isEmpty(imagePath)) {
            // The parameter name is passed as the format argument of the localized string,
            // formatted with the default locale.
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), CommonUtil.getAppString(activity, "qc_share_params_img_null"), "imagePath"));
            return;
        }

        File file = new File(imagePath);
        if (!file.exists()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "qc_share_imgfile_null"));
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        Uri sharedFileUri = null;
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.M){//如果在Android7.0以上,使用FileProvider获取Uri
            file = new File(imagePath);
            sharedFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".privirix.fileprovider", file);
        }else{
            sharedFileUri = Uri.fromFile(new File(imagePath));
        }

        // Grants read access directly to the target package, in addition to the grant flags
        // carried on the intent.
        activity.grantUriPermission(XHS_APP_PACKAGE_NAME, sharedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "grantUriPermission");

        // The explicit component sends the share straight to that activity of the target app
        // instead of to any app that handles ACTION_SEND.
        ComponentName comp = new ComponentName(XHS_APP_PACKAGE_NAME, "com.xingin.xhs.routers.RouterPageActivity");
        intent.setComponent(comp);

        // setFlags replaces all existing flags, so it must come before addFlags; reversing the two
        // calls would drop the URI grant flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
        intent.setType("image/*");
        Intent chooserIntent = Intent.createChooser(intent, "分享图片");

        // Resolves activities for the chooser intent itself and grants each resolved package read
        // and write access to the URI.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, sharedFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Starts from the passed activity; FLAG_ACTIVITY_NEW_TASK on the inner intent opens the
        // target in its own task.
        activity.startActivity(chooserIntent);

        // 回调
        if (callback != null) {
            // Success is reported right after startActivity, so it means the share screen was
            // launched, not that the content was posted. When the caller is one of the two share
            // screen activities, that screen is finished first; all of this happens only when a
            // callback is set.
            try {
                if (activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }

                JSONObject result = new JSONObject();
                result.put("message", "分享已发起");
                // Reports code 7 with result 0 and a JSON body holding a message. A JSONException
                // while building the body is only printed.
                callback.shareCallback(7, 0, result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分享多个图片
     * @param activity
     * @param imagePaths
     */
    public void shareImagePaths(Activity activity, String[] imagePaths) {
        if (!CommonUtil.isAppPackageInstalled(activity, XHS_APP_PACKAGE_NAME)) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "xhs_not_install"));
            return;
        }

        // Rejects null and empty arrays before any file is touched.
        if(imagePaths == null || imagePaths.length == 0) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), CommonUtil.getAppString(activity, "qc_share_params_img_null"), "imagePaths"));
            return;
        }

        // The paths are copied into a CharSequence list because the same list is attached later as
        // EXTRA_TEXT.
        ArrayList<CharSequence> pathList = new ArrayList<>(Arrays.asList(imagePaths));
        ArrayList<Uri> sharedFileUris = new ArrayList<>();

        for (CharSequence imagePath : pathList) {
            File file = new File(imagePath.toString());

            // Stops at the first missing file and launches nothing. For example, with [a, b, c]
            // where b is missing, a has already been converted and granted to the target package
            // before the message for b is shown.
            if (!file.exists()) {
                CommonUtil.showMessage(activity, String.format(Locale.getDefault(),
                        CommonUtil.getAppString(activity, "qc_share_file_not_exist"), imagePath));
                return;
            }

            Uri sharedFileUri = null;
            // Same API 24 boundary and provider authority as in shareImagePath.
            if(Build.VERSION.SDK_INT> Build.VERSION_CODES.M){//如果在Android7.0以上,使用FileProvider获取Uri
                sharedFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".privirix.fileprovider", file);
            }else{
                sharedFileUri = Uri.fromFile(file);
            }

            activity.grantUriPermission(XHS_APP_PACKAGE_NAME, sharedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.i(TAG, "grantUriPermission");

            sharedFileUris.add(sharedFileUri);
        }

        // 创建intent
        Intent intent = new Intent();
        ComponentName comp = new ComponentName(XHS_APP_PACKAGE_NAME, "com.xingin.xhs.routers.RouterPageActivity");
        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry the whole URI list instead of one URI.
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);// 设置分享行为
        intent.setComponent(comp);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, sharedFileUris);  // 设置要分享的文件

        // 附带图片路径文本
        intent.putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, pathList);

        // 把文件的type统一设为图片格式
        intent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(intent, "分享图片");
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Grants every URI to every package that resolves the chooser. With 3 images and 2
        // resolved packages that makes 6 grants, on top of the 3 grants to the target package in
        // the loop above.
        for (Uri uri : sharedFileUris) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        activity.startActivity(chooserIntent);

        // 回调
        if (callback != null) {
            try {
                // Same launch-time report and screen finishing as in shareImagePath.
                if (activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }

                JSONObject result = new JSONObject();
                result.put("message", "分享已发起");
                callback.shareCallback(7, 0, result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分享本地视频
     * @param activity
     * @param videoPath
     */
    public void shareVideoPath(Activity activity, String videoPath) {
        if (!CommonUtil.isAppPackageInstalled(activity, XHS_APP_PACKAGE_NAME)) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "xhs_not_install"));
            return;
        }

        if (TextUtils.isEmpty(videoPath)) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), CommonUtil.getAppString(activity, "qc_share_params_video_null"), "videoPath"));
            return;
        }

        File file = new File(videoPath);
        if (!file.exists()) {
            CommonUtil.showMessage(activity, CommonUtil.getAppString(activity, "qc_share_videofile_null"));
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        Uri sharedFileUri = null;
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.M){//如果在Android7.0以上,使用FileProvider获取Uri
            file = new File(videoPath);
            sharedFileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".privirix.fileprovider", file);
        }else{
            sharedFileUri = Uri.fromFile(new File(videoPath));
        }

        activity.grantUriPermission(XHS_APP_PACKAGE_NAME, sharedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.i(TAG, "grantUriPermission");

        ComponentName comp = new ComponentName(XHS_APP_PACKAGE_NAME, "com.xingin.xhs.routers.RouterPageActivity");
        intent.setComponent(comp);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
        intent.setType("video/*");

        Intent chooserIntent = Intent.createChooser(intent, "分享视频");
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, sharedFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(chooserIntent);

        if (callback != null) {
            try {
                if (activity instanceof QCShareImageScreenActivity || activity instanceof QCShareVideoScreenActivity) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }

                JSONObject result = new JSONObject();
                result.put("message", "分享已发起");
                // Uses the same code, result and message as the image paths, so a callback cannot
                // tell a video share from an image share by this report.
                callback.shareCallback(7, 0, result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
