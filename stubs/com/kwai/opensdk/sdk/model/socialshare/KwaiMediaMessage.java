/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage: the
 * card shared by ShareMessage and ShareMessageToBuddy.
 */
package com.kwai.opensdk.sdk.model.socialshare;

import android.content.Intent;
import android.text.TextUtils;

public class KwaiMediaMessage {
    /** What the card links to (a KwaiWebpageObject). */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    /** Thumbnail bytes; the share intent carries no picture, so the stand-in does not send it. */
    public byte[] thumbData;

    /** A plain text share: the title as subject, the description and the link as text. */
    void fillIntent(Intent intent) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(description)) {
            text.append(description);
        }
        if (mediaObject instanceof KwaiWebpageObject && !TextUtils.isEmpty(((KwaiWebpageObject) mediaObject).webpageUrl)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(((KwaiWebpageObject) mediaObject).webpageUrl);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
    }
}
