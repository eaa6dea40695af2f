/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish request.
 */
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public class SinglePicturePublish {
    public static class Req extends PostShareReq {
        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_PICTURE_PUBLISH;
        }
    }
}
