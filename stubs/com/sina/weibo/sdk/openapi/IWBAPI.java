/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.IWBAPI (see auth/AuthInfo for why the SDK is
 * replaced). The implementation is made by WBAPIFactory.
 *
 * A share goes to the Weibo app (package com.sina.weibo) as a standard Android share intent started
 * for result; its answer comes back through the host's onActivityResult and doResultIntent. The
 * answer intent carries EXTRA_SHARE_RESULT (RESULT_OK, RESULT_CANCEL, RESULT_FAIL) and, on failure,
 * EXTRA_ERROR_MESSAGE and EXTRA_ERROR_DETAIL; a null intent means the share screen was left without
 * an answer (cancel).
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    /** Request code of the share started by shareMessage. */
    int REQUEST_CODE_SHARE = 10001;
    String EXTRA_SHARE_RESULT = "weibo_share_result";
    String EXTRA_ERROR_MESSAGE = "weibo_share_error_message";
    String EXTRA_ERROR_DETAIL = "weibo_share_error_detail";
    int RESULT_OK = 0;
    int RESULT_CANCEL = 1;
    int RESULT_FAIL = 2;

    void registerApp(Context context, AuthInfo authInfo, SdkListener listener);

    void authorize(Activity activity, WbAuthListener listener);

    void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data);

    /** True only when the package com.sina.weibo is installed. */
    boolean isWBAppInstalled();

    boolean isWBAppSupportMultipleImage();

    void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly);

    void doResultIntent(Intent data, WbShareCallback callback);
}
