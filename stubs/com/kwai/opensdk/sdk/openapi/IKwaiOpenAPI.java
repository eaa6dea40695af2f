/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI (method names as the
 * SDK code calls them).
 */
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;

public interface IKwaiOpenAPI {
    void setOpenSdkConfig(OpenSdkConfig config);

    void addKwaiAPIEventListerer(IKwaiAPIEventListener listener);

    void removeKwaiAPIEventListerer();

    String getOpenAPISessionId();

    boolean sendReq(BaseReq req, Activity activity);

    boolean isAppSupportEditMultiPicture(Context context, MultiPictureEdit.Req req);
}
