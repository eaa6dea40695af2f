/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.socialshare.ShareMessage: share a
 * card to Kuaishou.
 */
package com.kwai.opensdk.sdk.model.socialshare;

import android.content.Intent;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseReq;

public class ShareMessage {
    public static class Req extends BaseReq {
        public KwaiMediaMessage message;

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SHARE_MESSAGE;
        }

        @Override
        public void fillIntent(Intent intent) {
            message.fillIntent(intent);
        }
    }
}
