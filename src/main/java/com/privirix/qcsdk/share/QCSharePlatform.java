/*
 * Acts as one shared entry point that loads share plugins by reflection, keeps them in a map keyed
 * by channel name, and routes each share call to the plugin under the key matching the data's
 * PlatformType, or shows a not-supported message instead. Lifecycle and result callbacks fan out
 * to every plugin in the map. File shares can be gated on storage permission, with the pending
 * data kept in mInfo and replayed from onRequestPermissionsResult. URI change callbacks are
 * debounced, checked for permission with prompts limited by dates stored per day, then passed to
 * CaptureScreenUtils. initShareSDK must run before change or onRequestPermissionsResult, since
 * both read mActivity.
 */
package com.privirix.qcsdk.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.dialog.QCAlertDialog;
import com.privirix.qcsdk.share.misc.CommonUtil;
import com.privirix.qcsdk.share.misc.CrashUtil;
import com.privirix.qcsdk.share.misc.PermissionPageUtil;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.share.misc.ShareInterface;
import com.privirix.qcsdk.share.screen.CaptureScreenUtils;
import com.privirix.qcsdk.share.screen.UriObserver;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Code inside the class reaches itself through getInstance(), so mActivity, mInfo, the dialog
 * fields and the plugin map are one set of state shared by every caller of that instance.
 */
public class QCSharePlatform implements ShareInterface, UriObserver.UriChangeListener {
    private static final String TAG = "QCSharePlatform";
    /**
     * Milliseconds. isFastClick treats two calls that are less than this far apart as one burst.
     */
    private static final int MIN_DELAY_TIME = 1000;

    private static final QCSharePlatform sInstance = new QCSharePlatform();
    /**
     * Set once plugin init has run. Later initShareSDK calls skip plugin init but still redo
     * registration and init(). Nothing in this class resets it, not even onDestroy.
     */
    private final AtomicBoolean isInit = new AtomicBoolean(false);
    /**
     * When true, the four file-share methods run the storage-permission gate before routing. Text,
     * URL and login calls never check it.
     */
    private boolean isNeedPermission = false;
    /**
     * Last data handed to a file-share method. It is stored before the permission gate so
     * onRequestPermissionsResult can replay it, and each such call overwrites it, so only the
     * latest pending share is retried.
     */
    private BaseShareInfo mInfo = null;
    /**
     * Set together with mSelfChange when the first dialog's grant button finds permission still
     * missing. onRequestPermissionsResult reads both on the base request code to replay that
     * change.
     */
    Uri mUri = null;
    private QCShareImpl mQCShareImpl = new QCShareImpl();
    /**
     * Set by init and replaced by every onResume. change and onRequestPermissionsResult call
     * methods on it, so both need init to have run first.
     */
    Activity mActivity = null;
    /**
     * Stored again by init on every initShareSDK call. Plugins only receive the callback passed to
     * the first call, because that is when their own initShareSDK runs.
     */
    private QCShareCallback callback = null;

    /**
     * Maps channel name to plugin and is filled only by register. Routing looks up fixed keys such
     * as "WX" and "KUAISHOU", so a plugin is reached only if its getShareChannelName returns
     * exactly one of those keys. HashMap order is unspecified, and so is the order in which
     * lifecycle calls reach plugins.
     */
    private HashMap<String, ShareInterface> mImplList = new HashMap<>();

    public static QCSharePlatform getInstance() {
        return sInstance;
    }

    public QCShareImpl getQCShareImpl() {
        return mQCShareImpl;
    }

    /**
     * Each setter below only forwards its arguments to mQCShareImpl and returns this, so calls can
     * be chained. None of them touches the plugin map or the permission state.
     */
    public QCSharePlatform setOpenScreenShare(boolean openScreenShare) {
        mQCShareImpl.setOpenScreenShare(openScreenShare);
        return this;
    }

    public QCSharePlatform setUrlParamsMap(HashMap<String, Object> params) {
        mQCShareImpl.setUrlParamsMap(params);
        return this;
    }

    public QCSharePlatform setGameLogo(Bitmap bitmap) {
        mQCShareImpl.setGameLogo(bitmap);
        return this;
    }

    public QCSharePlatform setLogoWidthAndHeight(int width, int height) {
        mQCShareImpl.setLogoWidthAndHeight(width, height);
        return this;
    }

    public QCSharePlatform setShareContentColorInt(int argb, int colorId) {
        mQCShareImpl.setShareContentColorInt(argb, colorId);
        return this;
    }

    public QCSharePlatform setShareContentTextSize(int size) {
        mQCShareImpl.setShareContentTextSize(size);
        return this;
    }

    public QCSharePlatform setUserAavatar(Bitmap bitmap) {
        mQCShareImpl.setUserAavatar(bitmap);
        return this;
    }

    public QCSharePlatform setShareContent(String content) {
        mQCShareImpl.setShareContent(content);
        return this;
    }

    public QCSharePlatform setLogoPosition(String position) {
        mQCShareImpl.setLogoPosition(position);
        return this;
    }

    /**
     * The storage permissions that getNeedPermission checks. Arrays.asList gives a fixed-size
     * list, and a fresh one is built on each call.
     */
    private List<String> requiredPermissions() {
        return Arrays.asList(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    /**
     * Returns the live map rather than a copy, so any change made through it also changes what the
     * routers find.
     */
    public HashMap<String, ShareInterface> getImplList() {
        return mImplList;
    }

    // 通过反射加载各平台的分享插件，存在的插件会调用其register方法注册自身。
    public void registerServiceImpls() {
        // 各个平台的分享插件入口
        String SERVICE_IMPL_LIST[] = new String[]{
                "com.privirix.qcsdk.share.plugin.WechatShareDelegate",
                "com.privirix.qcsdk.share.plugin.QQShareDelegate",
                "com.privirix.qcsdk.share.plugin.QzoneShareDelegate",
                "com.privirix.qcsdk.share.plugin.WeiboShareDelegate",
                "com.privirix.qcsdk.share.plugin.DouYinShareDelegate",
                "com.privirix.qcsdk.share.plugin.KuaishouShareDelegate",
                "com.privirix.qcsdk.share.plugin.XhsShareDelegate"
        };

        // Each class name is handled on its own. A class that is not present is logged as a
        // warning and skipped; any other reflection or plugin failure is printed and the loop goes
        // on to the next name.
        for (String className : SERVICE_IMPL_LIST) {
            try {
                Class clazz = Class.forName(className);
                Method instanceMethod = clazz.getMethod("getInstance");
                // invoke(null) only works if getInstance is static. An instance method would throw
                // here, and the generic catch below would swallow it.
                Object instance = instanceMethod.invoke(null);
                if (instance != null) {
                    // register is looked up as a public no-argument method and called only when
                    // getInstance returned non-null.
                    Method registerMethod = clazz.getMethod("register");
                    registerMethod.invoke(instance);
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, className + " not found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void register(ShareInterface serviceImpl) {
        // Keyed by the plugin's own channel name. A second plugin with the same name replaces the
        // first. A null name becomes the HashMap null key, which no router here reads.
        mImplList.put(serviceImpl.getShareChannelName(), serviceImpl);
    }

    /**
     * 分享sdk{@link ShareInterface}的初始化接口
     * @param activity
     * @param isNeedPermission 是否需要存储权限
     *                         读取、写入存储权限
     *                         android.Manifest.permission.READ_EXTERNAL_STORAGE,
     *                         android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param callback
     */
    public void initShareSDK(Activity activity, final boolean isNeedPermission, QCShareCallback callback) {
        // All setup goes through runOnUiThread, which runs the block at once when already on the
        // UI thread and otherwise posts it. A caller on another thread therefore returns before
        // init is done.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on every call, even after a successful init, so each plugin's register() is
                // invoked again each time.
                registerServiceImpls();
                // Sets mActivity, callback and the permission flag and registers the screen
                // observer before any plugin is initialised. This step also repeats on every call,
                // even after a successful init.
                QCSharePlatform.getInstance().init(activity, callback, isNeedPermission);
                // The check and the later set of isInit both happen on the UI thread, so plugin
                // init runs only once even if initShareSDK is called twice.
                if (!isInit.get()) {
                    for (ShareInterface shareInterface : mImplList.values()) {
                        try {
                            Log.i(TAG, "init: " + shareInterface.getShareChannelName());
                            // A plugin whose init throws is printed and skipped. isInit is still
                            // set afterwards, so that plugin is not retried by a later call.
                            shareInterface.initShareSDK(activity, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    isInit.set(true);
                    Log.i(TAG, "ShareSDK init success!");
                } else {
                    Log.e(TAG, "ShareSDK initialize failed! It has already " +
                            "initialize success before.");
                }
            }
        });
    }

    /**
     * 分享sdk{@link ShareInterface}的初始化接口
     * @param activity
     * @param callback
     */
    @Override
    public void initShareSDK(Activity activity, QCShareCallback callback) {
        // This overload turns the permission gate off for file shares.
        initShareSDK(activity, false, callback);
    }
    protected void init(Activity activity, QCShareCallback callback, final boolean isNeedPermission) {
        this.mActivity = activity;
        this.callback = callback;
        this.isNeedPermission = isNeedPermission;
        // Hands this instance to CaptureScreenUtils. The class implements UriChangeListener, and
        // its change method handles those callbacks.
        CaptureScreenUtils.instance().init(this);
        registerScreen(mActivity);
    }

    private void registerScreen(Activity activity) {
        // Registers with the application context taken from mActivity. The activity parameter is
        // not read.
        CaptureScreenUtils.instance().register(mActivity.getApplicationContext());
    }

    private ArrayList<String> getNeedPermission(Activity activity) {
        // Returns only the permissions not yet granted, in requiredPermissions order, so an empty
        // list means all are granted. checkSelfPermission needs API 23; requestNeedPermission
        // calls this only inside its M check.
        ArrayList<String> list = new ArrayList<>(requiredPermissions().size());
        for (String permission : requiredPermissions()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        return list;
    }

    /**
     * 快手登录接口
     * @param activity
     * @param platform
     */
    @Override
    public void login(Activity activity, BaseShareInfo.PlatformType platform) {
        // Only KUAISHOU is routed. Any other platform, or a KUAISHOU plugin that was never
        // registered, returns without any message.
        if (platform == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").login(activity, platform);
            }
        }
    }

    /**
     * 分享文字
     * @param activity
     * @param shareData
     */
    @Override
    public void shareText(Activity activity, BaseShareInfo shareData) {
        // Text shares skip the permission gate and do not update mInfo, so a permission result
        // never replays them.
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // Each branch calls the plugin registered under the key named for that platform. If that
        // plugin is absent, nothing happens and no message is shown. XHS is refused with a
        // message, and an unknown platform value gets the params error.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            if (mImplList.containsKey("WEB")) {
                mImplList.get("WEB").shareText(activity, shareData);
            }
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            if (mImplList.containsKey("WX")) {
                mImplList.get("WX").shareText(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            if (mImplList.containsKey("QQ")) {
                mImplList.get("QQ").shareText(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            if (mImplList.containsKey("QZONE")) {
                mImplList.get("QZONE").shareText(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            if (mImplList.containsKey("DOUYIN")) {
                mImplList.get("DOUYIN").shareText(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").shareText(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_text_not_support), "小红书"));
            return;
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 分享单张图片
     * @param activity
     * @param shareData
     */
    @Override
    public void shareSingleImage(Activity activity, BaseShareInfo shareData) {
        // Stored first, even when shareData is null, so the replay in onRequestPermissionsResult
        // uses exactly this data.
        mInfo = shareData;
        // With the gate on, missing runtime permissions start a request with code 109271 and this
        // call ends. The result handler calls this method again once all are granted. On the two
        // device checks at API 30 and up, missing all-files access returns false without any
        // request, so the share stops here.
        if (isNeedPermission && !requestNeedPermission(activity, true, RC_QCShare_Permissions1)) {
            return;
        }
        // The null check comes after the gate, so null data can still trigger a permission request
        // and only reaches this message after the replay.
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // All seven platform values route to their plugin here. Only an unknown value shows the
        // params error.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            if (mImplList.containsKey("WEB")) {
                mImplList.get("WEB").shareSingleImage(activity, shareData);
            }
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            if (mImplList.containsKey("WX")) {
                mImplList.get("WX").shareSingleImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            if (mImplList.containsKey("QQ")) {
                mImplList.get("QQ").shareSingleImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            if (mImplList.containsKey("QZONE")) {
                mImplList.get("QZONE").shareSingleImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            if (mImplList.containsKey("DOUYIN")) {
                mImplList.get("DOUYIN").shareSingleImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").shareSingleImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            if (mImplList.containsKey("XHS")) {
                mImplList.get("XHS").shareSingleImage(activity, shareData);
            }
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 分享多张图片
     * @param activity
     * @param shareData
     */
    @Override
    public void shareMultiImage(Activity activity, BaseShareInfo shareData) {
        mInfo = shareData;
        // Same gate as shareSingleImage, but with code 109272, which tells the result handler to
        // replay this method instead.
        if (isNeedPermission && !requestNeedPermission(activity, true, RC_QCShare_Permissions2)) {
            return;
        }
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // WX and QQ are refused with a not-supported message. WEB, QZONE, DOUYIN, KUAISHOU and XHS
        // route to their plugins.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            if (mImplList.containsKey("WEB")) {
                mImplList.get("WEB").shareMultiImage(activity, shareData);
            }
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgfiles_not_support), "微信"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgfiles_not_support), "QQ"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            if (mImplList.containsKey("QZONE")) {
                mImplList.get("QZONE").shareMultiImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            if (mImplList.containsKey("DOUYIN")) {
                mImplList.get("DOUYIN").shareMultiImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").shareMultiImage(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            if (mImplList.containsKey("XHS")) {
                mImplList.get("XHS").shareMultiImage(activity, shareData);
            }
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 分享单个视频
     * @param activity
     * @param shareData
     */
    @Override
    public void shareSingleVideo(Activity activity, BaseShareInfo shareData) {
        mInfo = shareData;
        // Gate with code 109273, so a granted result replays shareSingleVideo with mInfo.
        if (isNeedPermission && !requestNeedPermission(activity, true, RC_QCShare_Permissions3)) {
            return;
        }
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // Every platform value routes to its plugin, as in shareSingleImage.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            if (mImplList.containsKey("WEB")) {
                mImplList.get("WEB").shareSingleVideo(activity, shareData);
            }
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            if (mImplList.containsKey("WX")) {
                mImplList.get("WX").shareSingleVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            if (mImplList.containsKey("QQ")) {
                mImplList.get("QQ").shareSingleVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            if (mImplList.containsKey("QZONE")) {
                mImplList.get("QZONE").shareSingleVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            if (mImplList.containsKey("DOUYIN")) {
                mImplList.get("DOUYIN").shareSingleVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").shareSingleVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            if (mImplList.containsKey("XHS")) {
                mImplList.get("XHS").shareSingleVideo(activity, shareData);
            }
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 多视频分享（目前只支持部分平台：抖音、快手）
     * @param activity
     * @param shareData
     */
    @Override
    public void shareMultiVideo(Activity activity, BaseShareInfo shareData) {
        mInfo = shareData;
        // Gate with code 109274, so a granted result replays this method.
        if (isNeedPermission && !requestNeedPermission(activity, true, RC_QCShare_Permissions4)) {
            return;
        }
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // Only DOUYIN and KUAISHOU route to a plugin. The other five platform values each show the
        // multi-video not-supported message and return.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videofiles_not_support), "微博"));
            return;
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videofiles_not_support), "微信"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videofiles_not_support), "QQ"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videofiles_not_support), "QQ空间"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            if (mImplList.containsKey("DOUYIN")) {
                mImplList.get("DOUYIN").shareMultiVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            if (mImplList.containsKey("KUAISHOU")) {
                mImplList.get("KUAISHOU").shareMultiVideo(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videofiles_not_support), "小红书"));
            return;
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 分享图片URL
     * @param activity
     * @param shareData
     */
    @Override
    public void shareImageUrl(Activity activity, BaseShareInfo shareData) {
        // URL shares have no permission gate and leave mInfo unchanged.
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }
        // Only QQ and QZONE route to a plugin. The other platforms get the image-URL not-supported
        // message.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgurl_not_support), "微博"));
            return;
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgurl_not_support), "微信"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            if (mImplList.containsKey("QQ")) {
                mImplList.get("QQ").shareImageUrl(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            if (mImplList.containsKey("QZONE")) {
                mImplList.get("QZONE").shareImageUrl(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgurl_not_support), "抖音"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgurl_not_support), "快手"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_imgurl_not_support), "小红书"));
            return;
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), "Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 分享视频URL
     * @param activity
     * @param shareData
     */
    @Override
    public void shareVideoUrl(Activity activity, BaseShareInfo shareData) {
        if (shareData == null) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_null), "Class<? extends BaseShareInfo>"));
            return;
        }

        // Only WX routes to a plugin. Every other platform value shows the video-URL not-supported
        // message.
        if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WEB) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "微博"));
            return;
        }else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.WX) {
            if (mImplList.containsKey("WX")) {
                mImplList.get("WX").shareVideoUrl(activity, shareData);
            }
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QQ) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "QQ"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.QZONE) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "QQ空间"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.DOUYIN) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "抖音"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.KUAISHOU) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "快手"));
            return;
        } else if (shareData.getPlatformType() == BaseShareInfo.PlatformType.XHS) {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.share_videourl_not_support), "小红书"));
            return;
        } else {
            CommonUtil.showMessage(activity, String.format(Locale.getDefault(), activity.getString(R.string.qc_share_params_err), " Class<? extends BaseShareInfo> platformType"));
            return;
        }
    }

    /**
     * 对应Activity{@link Activity#onRestart()}
     */
    @Override
    public void onRestart() {
        // Each plugin call is wrapped on its own, so an exception in one plugin is printed and the
        // rest still run. The lifecycle methods below follow the same pattern.
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onRestart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对应Activity{@link Activity#onResume()}
     */
    @Override
    public void onResume(Activity aty) {
        // mActivity is replaced before forwarding, so later permission results and URI changes use
        // the activity that resumed last.
        mActivity = aty;
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onResume(aty);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对应Activity{@link Activity#onPause()}
     */
    @Override
    public void onPause() {
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对应Activity{@link Activity#onDestroy()}
     */
    @Override
    public void onDestroy() {
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The screen observer is unregistered after all plugins have run. isInit and the plugin
        // map are left as they are, so a later initShareSDK registers the observer again but does
        // not re-run plugin init.
        unregisterScreen();
    }

    private void unregisterScreen() {
        CaptureScreenUtils.instance().unregister();
    }

    /**
     * 对应Activity.onActivityResult方法，调用点：{@link Activity#onActivityResult(int, int, Intent)}
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(Activity aty, int requestCode, int resultCode, Intent data) {
        // There is no filtering by request code here: every plugin gets every result.
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onActivityResult(aty, requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对应Activity{@link Activity#onRequestPermissionsResult(int, String[], int[])}
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the base code and the four share codes are handled; any other code is ignored. The
        // permissions and grantResults arrays are not read. State is re-read through mActivity,
        // which must be non-null.
        if (requestCode == RC_QCShare_Permissions || requestCode == RC_QCShare_Permissions1 || requestCode == RC_QCShare_Permissions2 || requestCode == RC_QCShare_Permissions3 || requestCode == RC_QCShare_Permissions4) {
            List<String> deniedPermissions = new ArrayList<>();
            // Becomes false if any still-denied permission has
            // shouldShowRequestPermissionRationale false, which the platform returns for a
            // permission the user has blocked from further prompts. In that case no new request is
            // made.
            boolean shouldRetry = true;
            // getNeedPermission already returns only ungranted permissions, so the check below
            // repeats it and every listed permission lands in deniedPermissions. An empty list
            // means everything is now granted.
            ArrayList<String> permissionList = getNeedPermission(mActivity);
            for (String permission : permissionList) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                    if (!mActivity.shouldShowRequestPermissionRationale(permission)) {
                        shouldRetry = false;
                    }
                }
            }
            // When all are granted, each of the four share codes replays its share method with
            // mInfo, and the base code finishes the screen-capture flow.
            if (deniedPermissions.size() == 0) {
                if (requestCode == RC_QCShare_Permissions1) {
                    // 单张图片
                    shareSingleImage(mActivity, mInfo);
                } else if (requestCode == RC_QCShare_Permissions2) {
                    // 多张图片
                    shareMultiImage(mActivity, mInfo);
                } else if (requestCode == RC_QCShare_Permissions3) {
                    // 单个视频
                    shareSingleVideo(mActivity, mInfo);
                } else if (requestCode == RC_QCShare_Permissions4) {
                    // 多个视频
                    shareMultiVideo(mActivity, mInfo);
                } else if (requestCode == RC_QCShare_Permissions) {

                    // Today's date as yyyy/MM/dd text, the same form that change() compares
                    // against the stored values.
                    String time = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
                    Log.e(TAG, "当前日期 date=" + time);

                    // Clearing mAlertDialog1 lets change() build a fresh first dialog later.
                    // Stamping count1 marks the first prompt as used for today.
                    mAlertDialog1 = null;
                    CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count1", time);


                    // On API 30 and up, the two device checks also need all-files access. Without
                    // it the user is sent to settings and the stored change is not replayed, even
                    // though runtime permissions are granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (CommonUtil.isHarmonyOs() && "3.0.0".equals(CommonUtil.getHarmonyVersion())) {
                            if (!Environment.isExternalStorageManager()) {
                                PermissionPageUtil.goToSetting(mActivity);
                                return;
                            }
                        } else if (PermissionPageUtil.isSamsungPhone(mActivity)) {
                            if (!Environment.isExternalStorageManager()) {
                                PermissionPageUtil.goToSetting(mActivity);
                                return;
                            }
                        }
                    }

                    // Replays the change saved by the first dialog's grant button. mSelfChange and
                    // mUri hold whatever that button last stored, or null if it never ran.
                    CaptureScreenUtils.instance().change(mActivity, mSelfChange, mUri);
                }
            } else if (shouldRetry && requestCode != RC_QCShare_Permissions) {
                // Requests only the denied permissions again, with the same code. A file share
                // keeps prompting until it is granted or the user blocks further prompts. The base
                // code never re-requests here.
                mActivity.requestPermissions(deniedPermissions.toArray(new String[0]), requestCode);
            } else {
                // A final denial on the base code shows the failed-authorisation dialog. Other
                // codes show a plain explanation dialog with a settings button.
                if (requestCode == RC_QCShare_Permissions) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = "截屏分享功能需要以下权限：\n" +
                                    "\n" +
                                    "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                    "\n" +
                                    "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                            // The message gets an extra note only at API 30 and up, when one of
                            // the two device checks holds and all-files access is missing.
                            // Otherwise the default text stays.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (CommonUtil.isHarmonyOs() && "3.0.0".equals(CommonUtil.getHarmonyVersion())) {
                                    if (!Environment.isExternalStorageManager()) {
                                        message = "截屏分享功能需要以下权限：\n" +
                                                "\n" +
                                                "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                                "特别说明：华为鸿蒙系统3.0.0需要获取访问所有文件的权限。\n" +
                                                "\n" +
                                                "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                                    }
                                } else if (PermissionPageUtil.isSamsungPhone(mActivity)) {
                                    if (!Environment.isExternalStorageManager()) {
                                        message = "截屏分享功能需要以下权限：\n" +
                                                "\n" +
                                                "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                                "特别说明：Android 11及以上系统需要获取允许管理所有文件的权限。\n" +
                                                "\n" +
                                                "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                                    }
                                }
                            }
                            // Kept in mAlertDialog2 so change() will not build its own dialog of
                            // this kind while this one is set. Both buttons clear mAlertDialog1
                            // and mAlertDialog2 and stamp count1 with the date at click time.
                            mAlertDialog2 = QCAlertDialog
                                    .create(mActivity, "授权失败", message)
                                    .setPositiveBtn("去设置", new Runnable() {
                                        @Override
                                        public void run() {
                                            mAlertDialog1 = null;
                                            PermissionPageUtil.goToSetting(mActivity);
                                            String time = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
                                            Log.e(TAG, "当前日期 date=" + time);
                                            CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count1", time);
                                            mAlertDialog2 = null;
                                        }
                                    }).setNegativeBtn("暂不开启", new Runnable() {
                                        @Override
                                        public void run() {
                                            mAlertDialog1 = null;
                                            String time = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
                                            Log.e(TAG, "当前日期 date=" + time);
                                            CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count1", time);
                                            mAlertDialog2 = null;
                                        }
                                    });
                            mAlertDialog2.show();
                        }
                    });

                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This dialog is not kept in a field and touches none of the daily
                            // date values. Cancel just closes it.
                            QCAlertDialog.create(mActivity, "权限说明", "分享功能需要以下权限：\n\n\u2022 获取手机的存储权限，以便您能使用分享照片和视频功能。\n\n可以在设置 - 应用和通知 - 权限管理中打开权限（在不同机型上操作会略有不同）。")
                                    .setPositiveBtn("去设置", new Runnable() {
                                        @Override
                                        public void run() {
                                            PermissionPageUtil.goToSetting(mActivity);
                                        }
                                    }).setNegativeBtn("取消", new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    }).show();
                        }
                    });
                }
            }
        }
    }
    /**
     * Each is non-null while its dialog is pending: mAlertDialog1 for the first prompt,
     * mAlertDialog2 for the failed or second prompt. change() skips building a dialog while its
     * field is set. The first dialog's grant button leaves mAlertDialog1 set if permission is
     * still missing, until the result handler or a failed-dialog button clears it.
     */
    QCAlertDialog mAlertDialog1, mAlertDialog2;
    /**
     * Boxed, so it stays null until the first dialog's grant button stores a value.
     */
    Boolean mSelfChange;

    /**
     * 对应Application{@link Application#onCreate()}
     */
    @Override
    public void onApplicationCreate(Application application) {
        // Crash handling is initialised before any plugin is called.
        CrashUtil.getInstance().init(application.getApplicationContext());

        // Only plugins already in the map get this call. registerServiceImpls runs only from
        // initShareSDK, so the map is empty here unless register was called directly beforehand.
        for (ShareInterface shareInterface : mImplList.values()) {
            try {
                shareInterface.onApplicationCreate(application);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Base code for the screen-capture flow. The four share codes append one digit: 10927 * 10 + 1
     * = 109271 for a single image, up to 109274 for multiple videos. onRequestPermissionsResult
     * tells the flows apart by these exact values.
     */
    public final static int RC_QCShare_Permissions = 10927;
    public final static int RC_QCShare_Permissions1 = RC_QCShare_Permissions * 10 + 1;
    public final static int RC_QCShare_Permissions2 = RC_QCShare_Permissions * 10 + 2;
    public final static int RC_QCShare_Permissions3 = RC_QCShare_Permissions * 10 + 3;
    public final static int RC_QCShare_Permissions4 = RC_QCShare_Permissions * 10 + 4;


    public boolean requestNeedPermission(Activity activity, boolean isReq, int requestCode) {
        // Requests missing permissions when isReq is set, but never opens the settings page,
        // because isDialog is false.
        return requestNeedPermission(activity, isReq, false, requestCode);
    }

    /**
     * 请求分享权限
     * @param activity
     * @param isReq
     * @param isDialog
     * @param requestCode
     * @return 是否已拥有所需权限
     */
    public boolean requestNeedPermission(Activity activity, boolean isReq, boolean isDialog, int requestCode) {
        // Starts as granted, so below API 23, where runtime permissions do not exist, the method
        // returns true without any check.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> needPermissions = getNeedPermission(activity);
            // Any missing runtime permission makes the result false. A request, if one is made, is
            // answered later through onRequestPermissionsResult with requestCode; this method does
            // not wait for it.
            if (needPermissions.size() != 0) {
                Log.i(TAG, "need require permissions when toShareSdk");
                if (isReq) {
                    activity.requestPermissions(needPermissions.toArray(new String[0]), requestCode);
                }
                granted = false;
            } else {
                // Once runtime permissions are granted, API 30 and up adds a check only when one
                // of the two device checks holds: all-files access must also be on, and isDialog
                // decides whether to open settings. On other devices the result is true here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (CommonUtil.isHarmonyOs() && "3.0.0".equals(CommonUtil.getHarmonyVersion())) {
                        if (!Environment.isExternalStorageManager()) {
                            granted = false;
                            if (isDialog) {
                                PermissionPageUtil.goToSetting(activity);
                            }
                        }
                    } else if (PermissionPageUtil.isSamsungPhone(activity)) {
                        if (!Environment.isExternalStorageManager()) {
                            granted = false;
                            if (isDialog) {
                                PermissionPageUtil.goToSetting(activity);
                            }
                        }
                    }
                }
            }
        }
        return granted;
    }

    public boolean requestNeedPermission(Activity activity, int requestCode) {
        // A pure check: isReq is false, so nothing is requested and no settings page opens.
        return requestNeedPermission(activity, false, requestCode);
    }

    /**
     * Static and starting at 0, so the first isFastClick call returns false.
     */
    private static long lastClickTime;

    public static boolean isFastClick(){
        long time = System.currentTimeMillis();
        // Example: calls at 5000, 5600 and 6400 ms return false, then true (600 < 1000), then true
        // (800 < 1000). lastClickTime moves on every call, including suppressed ones, so events
        // need a full one-second gap to pass again.
        boolean flag = time - lastClickTime < MIN_DELAY_TIME;
        lastClickTime = time;
        return flag;
    }

    /**
     * 内容观察者，图片改变回调
     */
    @Override
    public void change(Boolean selfChange, Uri uri) {
        // uri must be non-null, because it is dereferenced here for logging before the empty
        // check.
        Log.e(TAG, "selfChange=" + selfChange + ",  uri=" + uri.toString());
        // An empty uri string is dropped before the debounce, so it does not move lastClickTime.
        if (TextUtils.isEmpty(uri.toString())) {
            return;
        }
        // A change that arrives within MIN_DELAY_TIME of the previous one is dropped, and each
        // dropped change still pushes the window forward.
        if (isFastClick()){
            return;
        }
        // Only checks the permission and requests nothing. If it is granted, the change goes
        // straight to CaptureScreenUtils at the end.
        boolean granted = QCSharePlatform.getInstance().requestNeedPermission(mActivity, RC_QCShare_Permissions);
        if (!granted) {
            // The dialog decision runs on the UI thread, and this method returns before that
            // decision is made.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The date is computed once, when the block runs. The first dialog's buttons
                    // stamp this same value, even if they are clicked on a later day.
                    String time = new SimpleDateFormat("yyyy/MM/dd").format(Calendar.getInstance().getTime());
                    Log.e(TAG, "当前日期 date=" + time);
                    // Each stored value matters only as equal or not equal to today's text.
                    String  permission_count_date1 = CommonUtil.getRequestPermissionValue(mActivity, "request_permission_count1"); // 获取日期
                    String  permission_count_date2 = CommonUtil.getRequestPermissionValue(mActivity, "request_permission_count2"); // 获取日期
                    // Dates are "yyyy/MM/dd" strings compared as text, so the limit resets when
                    // the calendar day changes. count1 records the first prompt and count2 the
                    // second. If both are today, nothing more is shown today. If count1 is today
                    // and count2 is empty or another day, the second dialog is shown. Otherwise
                    // the first dialog is shown.
                    if (time.equals(permission_count_date1) && time.equals(permission_count_date2)) {
                        // 当天已经弹出过两次提示，不再弹出提示弹窗
                        return;
                    }
                    // 权限说明弹窗
                    if (time.equals(permission_count_date1) && !time.equals(permission_count_date2)) {
                        // 第一次弹窗是当天弹出的，且当天未弹出过第二次弹窗
                        if (mAlertDialog2 == null) {
                            // The same three message variants as in onRequestPermissionsResult.
                            // The note is added only when all-files access is missing on a matched
                            // device.
                            String message = "截屏分享功能需要以下权限：\n" +
                                    "\n" +
                                    "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                    "\n" +
                                    "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                if (CommonUtil.isHarmonyOs() && "3.0.0".equals(CommonUtil.getHarmonyVersion())) {
                                    if (!Environment.isExternalStorageManager()) {
                                        message = "截屏分享功能需要以下权限：\n" +
                                                "\n" +
                                                "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                                "特别说明：华为鸿蒙系统3.0.0需要获取访问所有文件的权限。\n" +
                                                "\n" +
                                                "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                                    }
                                } else if (PermissionPageUtil.isSamsungPhone(mActivity)) {
                                    if (!Environment.isExternalStorageManager()) {
                                        message = "截屏分享功能需要以下权限：\n" +
                                                "\n" +
                                                "• 获取手机的读写存储权限，以便您能试用分享照片和视频功能。\n" +
                                                "特别说明：Android 11及以上系统需要获取允许管理所有文件的权限。\n" +
                                                "\n" +
                                                "您可以在设置-应用和通知-权限管理中打开权限（不同机型上操作会略有不同）。";
                                    }
                                }
                            }
                            // These buttons only clear mAlertDialog2. Neither of them touches
                            // count1, count2 or mAlertDialog1.
                            mAlertDialog2 = QCAlertDialog
                                    .create(mActivity, "授权失败", message)
                                    .setPositiveBtn("去设置", new Runnable() {
                                        @Override
                                        public void run() {
                                            PermissionPageUtil.goToSetting(mActivity);
                                            mAlertDialog2 = null;
                                        }
                                    }).setNegativeBtn("暂不开启", new Runnable() {
                                        @Override
                                        public void run() {
                                            mAlertDialog2 = null;
                                        }
                                    });
                            mAlertDialog2.show();
                            // count2 is stamped as soon as the dialog is shown, whichever button
                            // is then picked. Once count2 holds today, this branch is not taken
                            // again today.
                            CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count2", time);
                        }
                        // Returns even when mAlertDialog2 was already set, so while a second
                        // dialog is pending this change is dropped, not forwarded.
                        return;
                    }

                    // 当天已弹出过第一次弹窗，不再弹出
                    if (time.equals(permission_count_date1)){
                        // Not reached: with count1 today, the branches above have returned.
                        return;
                    }
                    // First-dialog path, reached when count1 is not today. The message gains the
                    // all-files note under the same device conditions as above.
                    String message = "开启存储权限，截屏后即可快速分享哦！";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (CommonUtil.isHarmonyOs() && "3.0.0".equals(CommonUtil.getHarmonyVersion())) {
                            if (!Environment.isExternalStorageManager()) {
                                message = "开启存储权限，截屏后即可快速分享哦！\n" +
                                        "特别说明：华为鸿蒙系统3.0.0需要获取访问所有文件的权限。";
                            }
                        } else if (PermissionPageUtil.isSamsungPhone(mActivity)) {
                            if (!Environment.isExternalStorageManager()) {
                                message = "开启存储权限，截屏后即可快速分享哦！\n" +
                                        "特别说明：Android 11及以上系统需要获取允许管理所有文件的权限。";
                            }
                        }
                    }
                    // While a first dialog is pending, no new one is built and this change is
                    // dropped.
                    if (mAlertDialog1 == null) {
                        mAlertDialog1 = QCAlertDialog
                                .create(mActivity, "温馨提示！", message)
                                .setPositiveBtn("去授权", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Requests missing runtime permissions with the base code,
                                        // or on a matched device opens settings. If permission is
                                        // still not granted, the change is saved in mSelfChange
                                        // and mUri for the result handler to replay, and
                                        // mAlertDialog1 stays set.
                                        if (!QCSharePlatform.getInstance().requestNeedPermission(mActivity, true, true, RC_QCShare_Permissions)) {
                                            mSelfChange = selfChange;
                                            mUri = uri;
                                            return;
                                        }
                                        // Already granted: clear the guard, count the first prompt
                                        // as used today and forward the change at once.
                                        mAlertDialog1 = null;
                                        CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count1", time);
                                        CaptureScreenUtils.instance().change(mActivity, selfChange, uri);
                                    }
                                }).setNegativeBtn("暂不开启", new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining still counts the first prompt as used today,
                                        // so the next prompt today is the second dialog.
                                        mAlertDialog1 = null;
                                        CommonUtil.setRequestPermissionValue(mActivity, "request_permission_count1", time);
                                    }
                                });
                        mAlertDialog1.show();
                    }
                }
            });
            // Nothing is forwarded directly on this path. Only the grant button or the result
            // handler forwards the change.
            return;
        }
        // Permission is already held, so the change is forwarded at once with no dialog and no
        // date bookkeeping.
        CaptureScreenUtils.instance().change(mActivity,selfChange,uri);
    }

    @Override
    public String getShareChannelName() {
        // Returns null. Nothing in this class puts the facade itself into mImplList.
        return null;
    }
}
