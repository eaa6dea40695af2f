/*
 * Connects the app's share layer to the Kuaishou open SDK for both login and content sharing, and
 * reports every outcome through a QCShareCallback as a platform number (6), a status and a JSON
 * string. init must run first: it stores the callback, reads the app id and secret from app
 * resources, starts the auth SDK and builds the KwaiOpenAPI instance and its response listener.
 * login sends an auth request tagged with a fresh random state, then swaps the returned code for
 * an open id on a background thread. The open id is then kept for later sends to a chosen user.
 * Each share method checks its input, builds one SDK request and reports status 0 once the request
 * is handed over; the final result arrives later through the response listener.
 */
package com.privirix.qcsdk.share.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.auth.ILoginListener;
import com.kwai.auth.KwaiAuthAPI;
import com.kwai.auth.common.InternalResponse;
import com.kwai.auth.login.kwailogin.KwaiAuthRequest;
import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.AICutMedias;
import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit;
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoEdit;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoPublish;
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage;
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessageToBuddy;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;
import com.kwai.opensdk.sdk.utils.AppPackageUtil;
import com.kwai.opensdk.sdk.utils.LogUtil;
import com.kwai.opensdk.sdk.utils.NetworkUtil;
import com.privirix.qcsdk.share.QCSharePlatform;
import com.privirix.qcsdk.share.data.BaseShareInfo;
import com.privirix.qcsdk.share.data.KuaishouShareInfo;
import com.privirix.qcsdk.share.misc.CommonUtil;
import com.privirix.qcsdk.share.misc.FileUriUtil;
import com.privirix.qcsdk.share.misc.QCShareCallback;
import com.privirix.qcsdk.share.misc.ShareInterface;
import com.privirix.qcsdk.share.screen.ui.QCShareImageScreenActivity;
import com.privirix.qcsdk.share.screen.ui.QCShareVideoScreenActivity;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared delegate: getInstance and every ShareInterface method work on the same object,
 * so the callback, SDK handle and open id are shared across all callers.
 */
public class KuaishouShareDelegate implements ShareInterface {

    /**
     * Caps the code-for-open-id exchange in the login thread: at most three GET requests are made
     * before giving up.
     */
    private static final int NETWORK_MAX_RETRY_TIMES = 3;
    private static final String TAG                  = "KuaishouShareDelegate";
    /**
     * Both credentials stay empty until init reads them from app string resources; a token
     * exchange run before init sends empty values.
     */
    private static       String APP_ID               = "";
    private static       String APP_SECRET           = "";
    /**
     * Base of the token exchange URL built in getRequestOpenIdUrl.
     */
    private static final String URL_HOST             = "https://open.kuaishou.com";

    /**
     * Passed to every auth and share request except the multi-picture edit, which builds its own
     * array with the same single entry.
     */
    private static final String[]  platformList = new String[]{"kwai_app"};
    /**
     * Assigned only in setKwaiConfig during init, so each share method needs init to have run
     * first, or the session id lookup fails on a null reference.
     */
    private              IKwaiOpenAPI mKwaiOpenAPI;

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static KuaishouShareDelegate _instance;
    /**
     * Receives every login and share result; each report is skipped while it is null, except the
     * two failure paths in the share response listener.
     */
    private QCShareCallback callback;

    /**
     * One shared generator for every login state value.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Holds the state of the most recent login request; login replaces it before each request, and
     * the listener compares incoming answers with it.
     */
    private static String STATE = newState();

    /**
     * Returns 16 random bytes as 32 lowercase hex characters: each byte is masked to 0..255 and
     * printed as two digits, so byte -1 gives "ff" and byte 10 gives "0a".
     */
    private static String newState() {
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Shared by appLogin and h5Login. onSuccess reports status 1 with the open id or -2, onFailed
     * reports -2 and onCancel reports -1, each with platform 6.
     */
    final ILoginListener loginListener = new ILoginListener() {
        @Override
        public void onSuccess(final InternalResponse response) {
            // An answer that does not carry the state sent with the current login is refused as a
            // failure, and its code is never exchanged.
            if (!STATE.equals(response.getState())) {
                if (callback != null) {
                    callback.loginCallback(6, -2, "{}");
                }
                return;
            }
            // The code exchange is a blocking network call, so it runs on a new thread rather than
            // the thread that delivered the SDK answer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String openIdResult = null;
                    int retry = 0;
                    // Retries only while nothing has been parsed: a first attempt that fails and a
                    // second that returns an open id end the loop after two requests, and three
                    // failures leave the result null.
                    while (openIdResult == null && retry < NETWORK_MAX_RETRY_TIMES) {
                        openIdResult = getOpenIdByNetwork(response.getCode());
                        retry++;
                        LogUtil.i(TAG, "retry=" + retry);
                    }
                    final String openId = openIdResult;
                    // mOpenId is set and the callback is called on the main looper, so callers
                    // receive the login result on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mOpenId = openId;
                            try {
                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    // If all three attempts returned null, org.json drops the null
                                    // value, so the login is reported as failed (-2) with "{}".
                                    result.put("openId", mOpenId);
                                    callback.loginCallback(6, mOpenId == null ? -2 : 1, result.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }).start();
        }

        // The SDK's open id, error code and detail are not passed on; the caller only sees status
        // -2 with an empty JSON object.
        @Override
        public void onFailed(String openId, int errorCode, String detail) {
            if (callback != null) {
                callback.loginCallback(6, -2, "{}");
            }
        }

        // A cancelled login reports -1, which the callback can tell apart from the -2 failures.
        @Override
        public void onCancel() {
            if (callback != null) {
                callback.loginCallback(6, -1, "{}");
            }
        }
    };
    /**
     * Written only by the login listener; shareMessageToBuddy needs it and refuses to send while
     * it is empty.
     */
    private String        mOpenId;


    private KuaishouShareDelegate() {
    }

    /**
     * Not synchronized; it relies on being called from one thread, as the UI entry points here
     * are.
     */
    public static KuaishouShareDelegate getInstance() {
        if (_instance == null) {
            _instance = new KuaishouShareDelegate();
        }
        return _instance;
    }

    @Override
    public String getShareChannelName() {
        return "KUAISHOU";
    }

    /**
     * Adds this delegate to the QCSharePlatform registry as a ShareInterface, which is how the
     * platform reaches initShareSDK, login and the share methods.
     */
    public void register() {
        QCSharePlatform.getInstance().register(this);
    }

    /**
     * Stores the callback first so later results have a receiver, then loads the credentials used
     * by the token exchange.
     */
    public void init(Activity act, QCShareCallback callback) {
        this.callback = callback;
        APP_ID = CommonUtil.getAppString(act, "kuaishou_app_id");
        APP_SECRET = CommonUtil.getAppString(act, "kuaishou_app_secret");
        // The auth SDK must be set up here because appLogin and h5Login call
        // KwaiAuthAPI.getInstance to send their requests.
        KwaiAuthAPI.init(act.getApplication()) ;

        setKwaiConfig(act);
        Log.d(TAG, "Kuaishou sdk init result :  APP_ID =" + APP_ID);

    }

    /**
     * Builds the share SDK handle, applies its launch options and installs the one listener that
     * turns every share response into a shareCallback call.
     */
    private void setKwaiConfig(final Context context) {
        mKwaiOpenAPI = new KwaiOpenAPI(context);

        // The two market flags are turned off, the new-task and clear-task flags on, and the SDK's
        // default loading view is off.
        OpenSdkConfig openSdkConfig = new OpenSdkConfig.Builder()
                .setGoToMargetAppNotInstall(false)
                .setGoToMargetAppVersionNotSupport(false)
                .setSetClearTaskFlag(true)
                .setSetNewTaskFlag(true)
                .setShowDefaultLoading(false)
                .build();

        mKwaiOpenAPI.setOpenSdkConfig(openSdkConfig);

        // Runs for the SDK's asynchronous answer, after the publish or shareMessage methods have
        // already reported status 0 for starting the send.
        mKwaiOpenAPI.addKwaiAPIEventListerer(new IKwaiAPIEventListener() {
            @Override
            public void onRespResult(BaseResp resp) {
                Log.i(TAG, "resp=" + resp);
                if (resp != null) {
                    Log.i(TAG, "errorCode=" + resp.errorCode + ", errorMsg=" + resp.errorMsg + ", cmd="
                            + resp.getCommand() + ", transaction=" + resp.transaction + ", platform=" + resp.platform);
                    try {
                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("code", resp.errorCode);
                            result.put("message", resp.errorMsg);
                            if (resp.getCommand() != null) {
                                result.put("command", resp.getCommand().getCmdString());
                            }
                            result.put("transaction", resp.transaction);
                            result.put("platform", resp.platform);
                            // Maps the SDK error code to a callback status: 1 gives status 1 for
                            // the two message share commands and 0 for every other command, 100
                            // gives 1, -1 gives -1, and any other code gives -2. For example, a
                            // code of 1 on a single video publish reports 0.
                            if (resp.errorCode == 1) {
                                if (resp.getCommand() == KwaiOpenSdkCmdEnum.CMD_SHARE_MESSAGE
                                        || resp.getCommand() == KwaiOpenSdkCmdEnum.CMD_SHARE_MESSAGE_TO_BUDDY) {
                                    callback.shareCallback(6, 1, result.toString());
                                } else {
                                    callback.shareCallback(6, 0, result.toString());
                                }
                            }
                            else if (resp.errorCode == 100) {
                                callback.shareCallback(6, 1, result.toString());
                            }
                            else if (resp.errorCode == -1) {
                                callback.shareCallback(6, -1, result.toString());
                            }
                            else {
                                callback.shareCallback(6, -2, result.toString());
                            }
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Log.e(TAG, "CallBackResult JSONException je: " + je.getMessage());
                        // A JSON failure while building the result still reports -2, with an empty
                        // object in place of the details.
                        callback.shareCallback(6, -2, "{}");
                    }

                } else {
                    // A missing response is reported as failure, -2 with an empty object.
                    Log.e(TAG, "CallBackResult: resp is null");
                    callback.shareCallback(6, -2, "{}");
                }
            }
        });
        LogUtil.setLogLevel(Log.WARN);
    }

    /**
     * Chooses the app login when the package checked by isAppPackageInstalled is on the device,
     * and the H5 login otherwise.
     */
    public void login(Activity context) {
        // Renewing the state before each request means an answer carrying the state of an earlier
        // login fails the check in onSuccess.
        STATE = newState();
        if (isAppPackageInstalled(context)) {
            appLogin(context);
        } else {
            h5Login(context);
        }
    }

    /**
     * Every share entry point calls this first and shows the ks_not_install message instead of
     * sending when it returns false.
     */
    private boolean isAppPackageInstalled(Context context) {
        return AppPackageUtil.isAppPackageInstalled(context, "com.smile.gifmaker");
    }


    /**
     * Login type 1, the branch taken when the app is installed; it asks for an authorization code
     * that loginListener exchanges.
     */
    private void appLogin(Activity context) {
        KwaiAuthRequest request = new KwaiAuthRequest.Builder()
                .setState(STATE)
                .setAuthMode("code")
                .setLoginType(1)
                .setPlatformArray(platformList)
                .build();

        KwaiAuthAPI.getInstance().sendRequest(context, request, loginListener);
    }

    /**
     * Same request as appLogin except for login type 2; both carry the current STATE and share
     * loginListener.
     */
    private void h5Login(Activity context) {
        KwaiAuthRequest request = new KwaiAuthRequest.Builder()
                .setState(STATE)
                .setAuthMode("code")
                .setLoginType(2)
                .setPlatformArray(platformList)
                .build();

        KwaiAuthAPI.getInstance().sendRequest(context, request, loginListener);
    }

    /*
     * @param act 环境引用
     * @param kuaishouOpenId  快手用户的openId
     * @param description  分享的描述
     * @param title        分享的标题
     * @param url          图文分享时跳转的url
     * @param thumbData    图文分享的本地图片bytes数组，最大64kb，不能为null
     * */
    public void shareImageAndText(final Activity act, String kuaishouOpenId, String title, String description, String url, byte[] thumbData) {
        // Checks run in order and the first failure shows a message and returns without any
        // callback: app installed, url not empty, thumbnail present, thumbnail within the size
        // limit.
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        if (TextUtils.isEmpty(url)) {
            CommonUtil.showMessage(act, String.format(Locale.getDefault(), CommonUtil.getAppString(act, "qc_share_params_null"), "url"));
            return;
        }
        if (thumbData == null) {
            CommonUtil.showMessage(act, String.format(Locale.getDefault(), CommonUtil.getAppString(act, "qc_share_params_null"), "thumbData"));
            return;
        }
        // The limit is 64 * 1024 = 65536 bytes: a 65536-byte thumbnail passes and 65537 bytes are
        // refused.
        if (thumbData.length > 64 * 1024) {
            CommonUtil.showMessage(act, String.format(Locale.getDefault(), CommonUtil.getAppString(act, "qc_share_imgfile_size"), "64kb"));
            return;
        }
        // A non-empty target open id sends to that user; otherwise the message is shared to the
        // general share target. shareText always passes null, so it always takes the second path.
        if (!TextUtils.isEmpty(kuaishouOpenId)) {
            shareMessageToBuddy(act, kuaishouOpenId, title, description, url, thumbData);
        } else {
            shareMessage(act, title, description, url, thumbData);
        }
    }

    /*
     * @param act 环境引用
     * @param imageFileAbsolutePath     分享的单个本地图片绝对路径
     * */
    public void shareImagePath(final Activity act, final String imageFileAbsolutePath) {
        // Checks the path and that the file exists before calling publish, which repeats both
        // checks for this command.
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        if (TextUtils.isEmpty(imageFileAbsolutePath)) {
            CommonUtil.showMessage(act, String.format(Locale.getDefault(), CommonUtil.getAppString(act, "qc_share_params_img_null"), "imagePath"));
            return;
        }
        if (!new File(imageFileAbsolutePath).exists()) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "qc_share_imgfile_null"));
            return;
        }
        // Single picture publish: only imagePath is read; the other arguments are ignored by this
        // case.
        publish(act, KwaiOpenSdkCmdEnum.CMD_SINGLE_PICTURE_PUBLISH, imageFileAbsolutePath, null, null, true, null, false);
    }

    /**
     * 多图编辑
     * @param act                    环境引用
     * @param imageFileAbsolutePaths 多张图片的绝对路径数组
     */
    private void editImagePaths(final Activity act, String[] imageFileAbsolutePaths) {
        // Sends the multi-picture edit command, which also asks the SDK whether the installed app
        // supports it; with showMultiPictureTips true the user sees a message when it does not.
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        publish(act, KwaiOpenSdkCmdEnum.CMD_MULTI_PICTURE_EDIT, null, null, null, true, imageFileAbsolutePaths, true);
    }

    /**
     * 多图片剪辑
     * @param act                    环境引用
     * @param imageFileAbsolutePaths 多张图片的绝对路径数组
     */
    private void clipImagePaths(final Activity act, String[] imageFileAbsolutePaths) {
        // Sends the images through the multi-media clip case with isImagePaths true, so imagePaths
        // is the list used.
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        publish(act, KwaiOpenSdkCmdEnum.CMD_MULTI_MEDIA_CLIP, null, null, null, true, imageFileAbsolutePaths, true);
    }

    /*
     * AI混剪
     * @param act 环境引用
     * @param imageFileAbsolutePaths     分享的多个本地图片绝对路径
     * */
    public void shareImagePaths(final Activity act, String[] imageFileAbsolutePaths) {
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        // Sends images to the AI cut command; an empty or null array is refused inside publish
        // with the qc_share_params_null message.
        publish(act, KwaiOpenSdkCmdEnum.CMD_AI_CUT_MEDIAS, null, null, null, true, imageFileAbsolutePaths, true);//AI混剪
    }

    /*
     * @param act                  环境引用
     * @param videoFileAbsolutePath  本地视频绝对路径
     * */
    public void shareVideoPath(final Activity act, final String videoFileAbsolutePath) {
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        // Only the app package is checked here; the empty path and missing file cases are handled
        // inside the single video publish case of publish.
        publish(act, KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_PUBLISH, null, videoFileAbsolutePath, null, false, null, true);
    }

    /*
     * @param act                      环境引用
     * @param videoFileAbsolutePaths   本地视频绝对路径数组
     * */
    public void shareVideoPaths(final Activity act, String[] videoFileAbsolutePaths) {
        if (!isAppPackageInstalled(act)) {
            CommonUtil.showMessage(act, CommonUtil.getAppString(act, "ks_not_install"));
            return;
        }
        // Uses the multi-media clip case with isImagePaths false, so the video array is used and a
        // null or empty array is refused there.
        publish(act, KwaiOpenSdkCmdEnum.CMD_MULTI_MEDIA_CLIP, null, null, videoFileAbsolutePaths, false, null, true);
    }

    //分享图文
    private void shareMessage(Activity context, String title, String description, String url, byte[] thumbData) {
        // Builds a webpage message with url, title, description and thumbnail; the transaction
        // string "sharemessage" is the one logged in the response listener.
        ShareMessage.Req req = new ShareMessage.Req();
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "sharemessage";
        req.setPlatformArray(platformList);
        req.message = new KwaiMediaMessage();
        req.message.mediaObject = new KwaiWebpageObject();
        ((KwaiWebpageObject) req.message.mediaObject).webpageUrl = url;
        req.message.title = title;
        req.message.description = description;
        req.message.thumbData = thumbData;

        // A false result from sendReq reports nothing here, so the caller gets no callback from
        // this method for a send that did not start.
        if (mKwaiOpenAPI.sendReq(req, context)) {
            if (callback != null) {
                try {
                    // Closes the share screen activity that started the share, if it is one and is
                    // still open, before reporting status 0.
                    boolean isImageShare = (context instanceof QCShareImageScreenActivity);
                    boolean isVideoShare = (context instanceof QCShareVideoScreenActivity);
                    if ((isImageShare || isVideoShare) && !context.isFinishing()) {
                        context.finish();
                    }
                    JSONObject result = new JSONObject();
                    result.put("message", "分享已发起");
                    callback.shareCallback(6, 0, result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //分享图文到好友
    private void shareMessageToBuddy(Activity context, String kuaishouOpenId, String title, String description, String url, byte[] thumbData) {
        // Guards direct callers; shareImageAndText already routes empty ids to shareMessage.
        if (TextUtils.isEmpty(kuaishouOpenId)) {
            CommonUtil.showMessage(context, CommonUtil.getAppString(context, "ks_target_openId_null"));
            return;
        }
        // Sending to another user needs the current user's open id, which exists only after a
        // successful login in this process.
        if (TextUtils.isEmpty(mOpenId)) {
            CommonUtil.showMessage(context, CommonUtil.getAppString(context, "ks_openId_null"));
            return;
        }
        ShareMessageToBuddy.Req req = new ShareMessageToBuddy.Req();
        req.openId = mOpenId;
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "sharemessageToBuddy";
        req.setPlatformArray(platformList);
        req.targetOpenId = kuaishouOpenId;
        req.message = new KwaiMediaMessage();
        req.message.mediaObject = new KwaiWebpageObject();
        ((KwaiWebpageObject) req.message.mediaObject).webpageUrl = url;
        req.message.title = title;
        req.message.description = description;
        req.message.thumbData = thumbData;

        // Same after-send handling as shareMessage: close a share screen, then report status 0
        // with the started message.
        if (mKwaiOpenAPI.sendReq(req, context)) {
            if (callback != null) {
                try {
                    boolean isImageShare = (context instanceof QCShareImageScreenActivity);
                    boolean isVideoShare = (context instanceof QCShareVideoScreenActivity);
                    if ((isImageShare || isVideoShare) && !context.isFinishing()) {
                        context.finish();
                    }
                    JSONObject result = new JSONObject();
                    result.put("message", "分享已发起");
                    callback.shareCallback(6, 0, result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * @param context     环境引用
     * @param cmd        快手分享类型
     * @param imagePath  图片分享地址
     * @param videoPath  视频分享地址
     * @param videoPaths  多个视频分享地址
     * @param isImagePaths   是否分享多图
     * @param imagePaths   分享的多张图片
     * @param showMultiPictureTips  不支持多图编辑时是否提示
     * */
    private void publish(Activity context, KwaiOpenSdkCmdEnum cmd, String imagePath, String videoPath, String[] videoPaths, boolean isImagePaths, String[] imagePaths, boolean showMultiPictureTips) {
        // Runs one case chosen by cmd; each case checks its own inputs, turns the file paths into
        // URIs for the SDK and sends. A failed check shows a message and breaks out with
        // sendResult still false, so no status 0 is reported.
        boolean sendResult = false;
        // Commands without a case here fall to default and nothing is sent. The cases for single
        // picture edit, single video edit and single video clip are not reached by any caller in
        // this class.
        switch (cmd) {
            case CMD_SINGLE_PICTURE_EDIT: {
                if (TextUtils.isEmpty(imagePath)) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_img_null"), "imagePath"));
                    break;
                }
                if (!new File(imagePath).exists()) {
                    CommonUtil.showMessage(context, CommonUtil.getAppString(context, "qc_share_imgfile_null"));
                    break;
                }

                SinglePictureEdit.Req req = new SinglePictureEdit.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "SinglePictureEdit";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                ArrayList<String> localImageUris = new ArrayList<>();
                // FileUriUtil turns the absolute path into a URI string, which is what the SDK's
                // media list takes instead of a raw path.
                localImageUris.add(FileUriUtil.getKuaiShouFileUri(context, imagePath).toString());
                req.mediaInfo.mMultiMediaAssets = localImageUris;
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_SINGLE_PICTURE_PUBLISH: {
                if (TextUtils.isEmpty(imagePath)) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_img_null"), "imagePath"));
                    break;
                }
                if (!new File(imagePath).exists()) {
                    CommonUtil.showMessage(context, CommonUtil.getAppString(context, "qc_share_imgfile_null"));
                    break;
                }

                SinglePicturePublish.Req req = new SinglePicturePublish.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "SinglePicturePublish";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                ArrayList<String> localImageUris = new ArrayList<>();
                localImageUris.add(FileUriUtil.getKuaiShouFileUri(context, imagePath).toString());
                req.mediaInfo.mMultiMediaAssets = localImageUris;
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_SINGLE_VIDEO_EDIT: {
                if (TextUtils.isEmpty(videoPath)) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_video_null"), "videoPath"));
                    break;
                }
                if (!new File(videoPath).exists()) {
                    CommonUtil.showMessage(context, CommonUtil.getAppString(context, "qc_share_videofile_null"));
                    break;
                }
                SingleVideoEdit.Req req = new SingleVideoEdit.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "SingleVideoEdit";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                ArrayList<String> localVideoUris = new ArrayList<>();
                localVideoUris.add(FileUriUtil.getKuaiShouFileUri(context, videoPath).toString());
                req.mediaInfo.mMultiMediaAssets = localVideoUris;
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_SINGLE_VIDEO_PUBLISH: {
                if (TextUtils.isEmpty(videoPath)) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_video_null"), "videoPath"));
                    break;
                }
                if (!new File(videoPath).exists()) {
                    CommonUtil.showMessage(context, CommonUtil.getAppString(context, "qc_share_videofile_null"));
                    break;
                }
                SingleVideoPublish.Req req = new SingleVideoPublish.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "SingleVideoPublish";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                ArrayList<String> localVideoUris = new ArrayList<>();
                localVideoUris.add(FileUriUtil.getKuaiShouFileUri(context, videoPath).toString());
                req.mediaInfo.mMultiMediaAssets = localVideoUris;
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_SINGLE_VIDEO_CLIP: {
                if (TextUtils.isEmpty(videoPath)) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_video_null"), "videoPath"));
                    break;
                }
                if (!new File(videoPath).exists()) {
                    CommonUtil.showMessage(context, CommonUtil.getAppString(context, "qc_share_videofile_null"));
                    break;
                }
                SingleVideoClip.Req req = new SingleVideoClip.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "SingleVideoClip";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                ArrayList<String> localVideoUris = new ArrayList<>();
                localVideoUris.add(FileUriUtil.getKuaiShouFileUri(context, videoPath).toString());
                req.mediaInfo.mMultiMediaAssets = localVideoUris;
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_MULTI_MEDIA_CLIP: {
                // isImagePaths chooses the source array: true reads imagePaths and false reads
                // videoPaths, and only the chosen array is checked and converted.
                if (isImagePaths) {
                    if (imagePaths == null || imagePaths.length == 0) {
                        CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_null"), "imagePaths"));
                        break;
                    }
                } else {
                    if (videoPaths == null || videoPaths.length == 0) {
                        CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_null"), "videoPaths"));
                        break;
                    }
                }

                MultiMediaClip.Req req = new MultiMediaClip.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "MultiMediaClip";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                if (isImagePaths) {
                    ArrayList<String> localImageUris = new ArrayList<>();
                    for (String path : imagePaths) {
                        localImageUris.add(FileUriUtil.getKuaiShouFileUri(context, path).toString());
                    }
                    req.mediaInfo.mMultiMediaAssets = localImageUris;
                } else {
                    ArrayList<String> localVideoUris = new ArrayList<>();
                    for (String path : videoPaths) {
                        localVideoUris.add(FileUriUtil.getKuaiShouFileUri(context, path).toString());
                    }
                    req.mediaInfo.mMultiMediaAssets = localVideoUris;
                }
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            case CMD_MULTI_PICTURE_EDIT: {
                // Only the array itself is checked; unlike the single-file cases, each path is
                // converted without checking that the file exists.
                if (imagePaths == null || imagePaths.length == 0) {
                    CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_null"), "imagePaths"));
                    break;
                }

                ArrayList<String> localImageUris = new ArrayList<>();
                for (String path : imagePaths) {
                    Log.e(TAG, "path is " + path);
                    localImageUris.add(FileUriUtil.getKuaiShouFileUri(context, path).toString());
                }

                // Same single entry as platformList, held in a local array.
                String[] platformArray = new String[]{"kwai_app"};
                MultiPictureEdit.Req req = new MultiPictureEdit.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "MultiPictureEdit";
                req.setPlatformArray(platformArray);
                req.mediaInfo = new PostShareMediaInfo();
                req.mediaInfo.mMultiMediaAssets = localImageUris;
                req.mediaInfo.mDisableFallback = false;
                // When the installed app cannot edit several pictures nothing is sent and
                // sendResult stays false; the tip is shown only if showMultiPictureTips is true.
                if (mKwaiOpenAPI.isAppSupportEditMultiPicture(context, req)) {
                    sendResult = mKwaiOpenAPI.sendReq(req, context);
                } else {
                    //不支持多图编辑
                    if (showMultiPictureTips) {
                        CommonUtil.showMessage(context, CommonUtil.getAppString(context, "ks_multimicture_not_support"));
                    }
                }
            }
            break;
            case CMD_AI_CUT_MEDIAS: {
                if (isImagePaths) {
                    if (imagePaths == null || imagePaths.length == 0) {
                        CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_null"), "imagePaths"));
                        break;
                    }
                } else {
                    if (videoPaths == null || videoPaths.length == 0) {
                        CommonUtil.showMessage(context, String.format(Locale.getDefault(), CommonUtil.getAppString(context, "qc_share_params_null"), "videoPaths"));
                        break;
                    }
                }

                AICutMedias.Req req = new AICutMedias.Req();
                req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
                req.transaction = "AICutMedias";
                req.setPlatformArray(platformList);

                req.mediaInfo = new PostShareMediaInfo();
                if (isImagePaths) {
                    ArrayList<String> localImageUris = new ArrayList<>();
                    for (String path : imagePaths) {
                        localImageUris.add(FileUriUtil.getKuaiShouFileUri(context, path).toString());
                    }
                    req.mediaInfo.mMultiMediaAssets = localImageUris;
                } else {
                    ArrayList<String> localVideoUris = new ArrayList<>();
                    for (String path : videoPaths) {
                        localVideoUris.add(FileUriUtil.getKuaiShouFileUri(context, path).toString());
                    }
                    req.mediaInfo.mMultiMediaAssets = localVideoUris;
                }
                req.mediaInfo.mDisableFallback = false;

                sendResult = mKwaiOpenAPI.sendReq(req, context);
            }
            break;
            default:
                break;
        }

        // True only when a case built its request and sendReq accepted it; the later SDK answer
        // arrives through the listener from setKwaiConfig.
        if (sendResult) {
            if (callback != null) {
                try {
                    boolean isImageShare = (context instanceof QCShareImageScreenActivity);
                    boolean isVideoShare = (context instanceof QCShareVideoScreenActivity);
                    if ((isImageShare || isVideoShare) && !context.isFinishing()) {
                        context.finish();
                    }
                    JSONObject result = new JSONObject();
                    result.put("message", "分享已发起");
                    callback.shareCallback(6, 0, result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the parts without encoding them: grant type "code" and code "abc" give URL_HOST +
     * "/oauth2/access_token?grant_type=code&app_id=<id>&app_secret=<secret>&code=abc".
     */
    private String getRequestOpenIdUrl(String grantType, String appId, String appSecret, String code) {
        return URL_HOST
                + "/oauth2/access_token?"
                + "grant_type=" + grantType
                + "&app_id=" + appId
                + "&app_secret=" + appSecret
                + "&code=" + code;
    }

    /**
     * This delegate needs no permission, activity result or lifecycle handling other than
     * onDestroy, so these hooks are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onDestroy() {
        // After the listener is removed, later share responses produce no callback until init
        // builds a new handle and listener.
        if (mKwaiOpenAPI != null) {
            mKwaiOpenAPI.removeKwaiAPIEventListerer();
        }

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onRestart() {

    }

    /**
     * One exchange attempt: the app credentials and the login code go into a GET request, and the
     * open id is read from the JSON answer. Any JSON failure makes it return null, which tells the
     * login loop to try again.
     */
    private String getOpenIdByNetwork(String code) {
        String url = getRequestOpenIdUrl("code", APP_ID, APP_SECRET, code);
        String result = NetworkUtil.get(url, null, null);
        String openId = null;
        try {
            // the response carries the access token, so its body is not logged
            LogUtil.i(TAG, "result received");
            JSONObject jsonObject = new JSONObject(result);
            // getString throws JSONException when "open_id" is absent, so an error answer without
            // that key also returns null.
            openId = jsonObject.getString("open_id");
            LogUtil.i(TAG, "openId=" + openId);
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "getOpenId exception");
        }
        return openId;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void initShareSDK(Activity activity, QCShareCallback callback) {
        // The ShareInterface entry point for setup; it does the same work as init.
        init(activity, callback);
    }

    @Override
    public void login(Activity activity, BaseShareInfo.PlatformType type) {
        // The platform type is ignored; the installed-app check alone chooses between app and H5
        // login.
        login(activity);
    }

    @Override
    public void shareText(Activity activity, BaseShareInfo info) {
        // The info must be a KuaishouShareInfo; any other BaseShareInfo subtype makes this cast
        // throw ClassCastException.
        KuaishouShareInfo shareInfo = (KuaishouShareInfo) info;
        // The target open id is null, so text sharing always uses shareMessage and never the send
        // to a chosen user.
        KuaishouShareDelegate.getInstance().shareImageAndText(activity,
                null,
                shareInfo.getTitle(),
                shareInfo.getText(),
                shareInfo.getHtmlUrl(),
                shareInfo.getThumbData());
    }

    @Override
    public void shareSingleImage(Activity activity, BaseShareInfo info) {
        KuaishouShareInfo shareInfo = (KuaishouShareInfo) info;
        // Sends the single image path from the info through shareImagePath and its file checks.
        KuaishouShareDelegate.getInstance().shareImagePath(activity, shareInfo.getImagePath());
    }

    @Override
    public void shareMultiImage(Activity activity, BaseShareInfo info) {
        KuaishouShareInfo shareInfo = (KuaishouShareInfo) info;
        // Multiple images go to the AI cut command rather than multi-picture edit.
        KuaishouShareDelegate.getInstance().shareImagePaths(activity, shareInfo.getImagePaths());
    }

    @Override
    public void shareSingleVideo(Activity activity, BaseShareInfo info) {
        KuaishouShareInfo shareInfo = (KuaishouShareInfo) info;
        // Sends the single video path through shareVideoPath, whose only check before publish is
        // the app package.
        KuaishouShareDelegate.getInstance().shareVideoPath(activity, shareInfo.getVideoPath());
    }

    /**
     * Remote image and video URLs are not supported; both methods return without any callback.
     */
    @Override
    public void shareImageUrl(Activity activity, BaseShareInfo info) {
    }

    @Override
    public void shareVideoUrl(Activity activity, BaseShareInfo info) {
    }

    @Override
    public void shareMultiVideo(Activity activity, BaseShareInfo info) {
        KuaishouShareInfo shareInfo = (KuaishouShareInfo) info;
        // Multiple videos go through the multi-media clip command with isImagePaths false.
        KuaishouShareDelegate.getInstance().shareVideoPaths(activity, shareInfo.getVideoPaths());
    }

    @Override
    public void onApplicationCreate(Application app) {

    }

}
