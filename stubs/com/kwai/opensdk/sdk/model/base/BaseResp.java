/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.base.BaseResp: the Kuaishou app's
 * answer to a request.
 */
package com.kwai.opensdk.sdk.model.base;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
    public String transaction;
    public String platform;
    private final KwaiOpenSdkCmdEnum command;

    public BaseResp(KwaiOpenSdkCmdEnum command) {
        this.command = command;
    }

    /** The kind of request answered; may be null. */
    public KwaiOpenSdkCmdEnum getCommand() {
        return command;
    }
}
