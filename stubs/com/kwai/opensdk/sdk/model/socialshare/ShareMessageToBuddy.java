/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.socialshare.ShareMessageToBuddy:
 * share a card to one Kuaishou friend (targetOpenId) from the logged-in user (openId).
 */
package com.kwai.opensdk.sdk.model.socialshare;

import android.content.Intent;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import com.kwai.opensdk.sdk.model.base.BaseReq;

public class ShareMessageToBuddy {
    public static class Req extends BaseReq {
        public KwaiMediaMessage message;
        public String openId;
        public String targetOpenId;

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SHARE_MESSAGE_TO_BUDDY;
        }

        /** A share intent names no receiver; the user picks the friend in the app. */
        @Override
        public void fillIntent(Intent intent) {
            message.fillIntent(intent);
        }
    }
}
