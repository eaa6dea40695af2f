/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.base.BaseReq: what every request
 * handed to IKwaiOpenAPI.sendReq has in common.
 */
package com.kwai.opensdk.sdk.model.base;

import android.content.Intent;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public abstract class BaseReq {
    public String sessionId;
    public String transaction;
    private String[] platformArray;

    public void setPlatformArray(String[] platformArray) {
        this.platformArray = platformArray;
    }

    public String[] getPlatformArray() {
        return platformArray;
    }

    public abstract KwaiOpenSdkCmdEnum getCommand();

    /** Puts the request's content into the share intent for the Kuaishou app. */
    public abstract void fillIntent(Intent intent);
}
