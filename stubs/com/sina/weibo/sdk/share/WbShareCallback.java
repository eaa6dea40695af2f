/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.share.WbShareCallback (result of a share; see
 * auth/AuthInfo for why the SDK is replaced).
 */
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
