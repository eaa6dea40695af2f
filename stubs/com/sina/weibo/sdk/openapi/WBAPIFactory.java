/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.WBAPIFactory and its IWBAPI implementation
 * (see auth/AuthInfo for why the SDK is replaced; IWBAPI describes the share hand-over).
 * There is no Weibo authorisation service here: authorize answers onError at once, so no
 * authorisation is ever pending. Without the Weibo app there is no web share page either.
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WBAPIFactory {
    public static IWBAPI createWBAPI(Context context) {
        return new WBAPI(context.getApplicationContext());
    }

    private static class WBAPI implements IWBAPI {
        private static final String TAG = "WBAPI";
        private static final String WEIBO_PACKAGE = "com.sina.weibo";

        private final Context context;
        private boolean registered;
        private boolean sharePending;

        WBAPI(Context context) {
            this.context = context;
        }

        @Override
        public void registerApp(Context ctx, AuthInfo authInfo, SdkListener listener) {
            if (authInfo == null || TextUtils.isEmpty(authInfo.getAppKey())) {
                registered = false;
                listener.onInitFailure(new IllegalArgumentException("Weibo app key is empty"));
            } else {
                registered = true;
                listener.onInitSuccess();
            }
        }

        @Override
        public void authorize(Activity activity, final WbAuthListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-1, "no Weibo authorisation service is reachable", null));
                }
            });
        }

        /** No authorisation is ever pending (see the class comment), so nothing is delivered. */
        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** The stand-in cannot tell the app's version, so an installed app counts as able. */
        @Override
        public boolean isWBAppSupportMultipleImage() {
            return isWBAppInstalled();
        }

        /**
         * clientOnly is never read here. In the Weibo SDK, a false clientOnly lets a share fall
         * back to a web page when the app is missing. This stub only logs and returns in that
         * case, so no share becomes pending and a later doResultIntent delivers nothing.
         */
        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            if (!registered) {
                Log.e(TAG, "shareMessage before a successful registerApp");
                return;
            }
            if (!isWBAppInstalled()) {
                Log.e(TAG, "shareMessage: Weibo app not installed");
                return;
            }
            ArrayList<Uri> streams = new ArrayList<>();
            String type = "text/plain";
            if (message.imageObject != null) {
                Uri uri = imageUri(activity, message);
                if (uri != null) {
                    streams.add(uri);
                    type = "image/*";
                }
            }
            if (message.multiImageObject != null && message.multiImageObject.imageList != null) {
                streams.addAll(message.multiImageObject.imageList);
                type = "image/*";
            }
            if (message.videoSourceObject != null && message.videoSourceObject.videoPath != null) {
                streams.add(message.videoSourceObject.videoPath);
                type = "video/*";
            }
            Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setPackage(WEIBO_PACKAGE);
            intent.setType(type);
            if (message.textObject != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
            }
            if (streams.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            } else if (streams.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
                sharePending = true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "shareMessage: the Weibo app takes no share intent");
            }
        }

        /** The picture's file; picture bytes are first written to the cache. */
        private Uri imageUri(Activity activity, WeiboMultiMessage message) {
            if (!TextUtils.isEmpty(message.imageObject.imagePath)) {
                return Uri.fromFile(new File(message.imageObject.imagePath));
            }
            if (message.imageObject.imageData == null) {
                return null;
            }
            File file = new File(activity.getCacheDir(), "weibo_share_image.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(message.imageObject.imageData);
                return Uri.fromFile(file);
            } catch (IOException e) {
                Log.e(TAG, "shareMessage: cannot write the picture: " + e);
                return null;
            }
        }

        /**
         * Answers the pending share: a null intent is a cancel; an intent without
         * EXTRA_SHARE_RESULT is no Weibo answer and is ignored.
         */
        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (!sharePending || callback == null) {
                return;
            }
            if (data == null) {
                sharePending = false;
                callback.onCancel();
                return;
            }
            if (!data.hasExtra(EXTRA_SHARE_RESULT)) {
                return;
            }
            sharePending = false;
            int result = data.getIntExtra(EXTRA_SHARE_RESULT, RESULT_FAIL);
            if (result == RESULT_OK) {
                callback.onComplete();
            } else if (result == RESULT_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(result, data.getStringExtra(EXTRA_ERROR_MESSAGE),
                        data.getStringExtra(EXTRA_ERROR_DETAIL)));
            }
        }
    }
}
