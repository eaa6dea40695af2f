/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo: the
 * pictures or videos of a post, as content URI strings.
 */
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    /** Accepted; the stand-in has no fallback (web) page to disable. */
    public boolean mDisableFallback;
}
