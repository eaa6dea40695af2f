/*
 * Part of the Kuaishou open SDK stand-in (com.kwai.opensdk.sdk.model.postshare): what the eight post
 * requests (SinglePictureEdit ... AICutMedias) have in common, their media.
 */
package com.kwai.opensdk.sdk.model.postshare;

import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.sdk.model.base.BaseReq;

import java.util.ArrayList;

public abstract class PostShareReq extends BaseReq {
    public PostShareMediaInfo mediaInfo;

    /** The media go to the app as streams of a multiple share, readable by the app. */
    @Override
    public void fillIntent(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (mediaInfo != null && mediaInfo.mMultiMediaAssets != null) {
            for (String s : mediaInfo.mMultiMediaAssets) {
                uris.add(Uri.parse(s));
            }
        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
