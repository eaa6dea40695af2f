/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.postshare.SingleVideoPublish request.
 */
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public class SingleVideoPublish {
    public static class Req extends PostShareReq {
        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_PUBLISH;
        }
    }
}
