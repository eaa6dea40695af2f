/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject: a
 * web link shared as a card.
 */
package com.kwai.opensdk.sdk.model.socialshare;

public class KwaiWebpageObject implements KwaiMediaMessage.IMediaObject {
    public String webpageUrl;
}
