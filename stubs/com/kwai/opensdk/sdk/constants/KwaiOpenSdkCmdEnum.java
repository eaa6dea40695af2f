/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum: the kinds
 * of request that can be sent to the Kuaishou app (an enum, as the SDK code switches on it).
 */
package com.kwai.opensdk.sdk.constants;

public enum KwaiOpenSdkCmdEnum {
    CMD_SHARE_MESSAGE("ShareMessage"),
    CMD_SHARE_MESSAGE_TO_BUDDY("ShareMessageToBuddy"),
    CMD_SINGLE_PICTURE_EDIT("SinglePictureEdit"),
    CMD_SINGLE_PICTURE_PUBLISH("SinglePicturePublish"),
    CMD_SINGLE_VIDEO_EDIT("SingleVideoEdit"),
    CMD_SINGLE_VIDEO_PUBLISH("SingleVideoPublish"),
    CMD_SINGLE_VIDEO_CLIP("SingleVideoClip"),
    CMD_MULTI_MEDIA_CLIP("MultiMediaClip"),
    CMD_MULTI_PICTURE_EDIT("MultiPictureEdit"),
    CMD_AI_CUT_MEDIAS("AICutMedias");

    private final String cmdString;

    KwaiOpenSdkCmdEnum(String cmdString) {
        this.cmdString = cmdString;
    }

    public String getCmdString() {
        return cmdString;
    }
}
