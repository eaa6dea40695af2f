/*
 * Stand-in for the Kuaishou open SDK's com.kwai.auth.ILoginListener (result of a Kuaishou login),
 * which no registry here serves.
 */
package com.kwai.auth;

import com.kwai.auth.common.InternalResponse;

public interface ILoginListener {
    void onSuccess(InternalResponse response);

    void onFailed(String state, int errorCode, String detail);

    void onCancel();
}
