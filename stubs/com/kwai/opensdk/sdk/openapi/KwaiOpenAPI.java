/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.openapi.KwaiOpenAPI, which no registry
 * here serves. sendReq hands a share to the Kuaishou app (package com.smile.gifmaker) as a standard
 * Android share intent (ACTION_SEND text, or ACTION_SEND_MULTIPLE with the media URIs); it returns
 * false when the app is missing or takes no such intent. The app's answer cannot come back through a
 * share intent, so deliverResponse() hands an answer (made by a test) to the listener of the newest
 * KwaiOpenAPI, on the main thread, as the SDK would. The stand-in knows no app versions.
 */
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;
import com.kwai.opensdk.sdk.utils.AppPackageUtil;

import java.util.UUID;

public class KwaiOpenAPI implements IKwaiOpenAPI {
    private static final String TAG = "KwaiOpenAPI";
    private static final String KWAI_PACKAGE = "com.smile.gifmaker";
    private static KwaiOpenAPI newest;

    private final Context context;
    private final String sessionId = UUID.randomUUID().toString();
    private OpenSdkConfig config = new OpenSdkConfig.Builder().build();
    private volatile IKwaiAPIEventListener listener;

    public KwaiOpenAPI(Context context) {
        this.context = context.getApplicationContext();
        synchronized (KwaiOpenAPI.class) {
            newest = this;
        }
    }

    /**
     * Hands the Kuaishou app's answer to the listener of the newest KwaiOpenAPI, on the main
     * thread. Returns false when that API has no listener.
     */
    public static boolean deliverResponse(final BaseResp resp) {
        final IKwaiAPIEventListener l;
        synchronized (KwaiOpenAPI.class) {
            l = newest == null ? null : newest.listener;
        }
        if (l == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onRespResult(resp);
            }
        });
        return true;
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig config) {
        this.config = config;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeKwaiAPIEventListerer() {
        this.listener = null;
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        if (req == null || activity == null) {
            return false;
        }
        if (!AppPackageUtil.isAppPackageInstalled(context, KWAI_PACKAGE)) {
            Log.w(TAG, "sendReq " + req.getCommand() + ": Kuaishou app not installed");
            if (config.isGoToMarketAppNotInstall()) {
                startQuietly(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + KWAI_PACKAGE)));
            }
            return false;
        }
        Intent intent = new Intent();
        req.fillIntent(intent);
        intent.setPackage(KWAI_PACKAGE);
        if (config.isSetNewTaskFlag()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (config.isSetClearTaskFlag()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        Log.i(TAG, "sendReq " + req.getCommand() + " transaction=" + req.transaction);
        return startQuietly(activity, intent);
    }

    /** True when the app is installed; the stand-in cannot tell its version. */
    @Override
    public boolean isAppSupportEditMultiPicture(Context context, MultiPictureEdit.Req req) {
        return AppPackageUtil.isAppPackageInstalled(context, KWAI_PACKAGE);
    }

    private static boolean startQuietly(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
            return false;
        }
    }
}
