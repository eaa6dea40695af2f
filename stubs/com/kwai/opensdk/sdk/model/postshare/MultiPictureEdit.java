/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit request.
 */
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public class MultiPictureEdit {
    public static class Req extends PostShareReq {
        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_MULTI_PICTURE_EDIT;
        }
    }
}
