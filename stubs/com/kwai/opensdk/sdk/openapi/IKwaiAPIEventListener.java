/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener: receives
 * the Kuaishou app's answers to sent requests.
 */
package com.kwai.opensdk.sdk.openapi;

import com.kwai.opensdk.sdk.model.base.BaseResp;

public interface IKwaiAPIEventListener {
    void onRespResult(BaseResp resp);
}
