/*
 * Stand-in for the Kuaishou open SDK's com.kwai.auth.common.InternalResponse: a successful login's
 * answer, carrying the authorisation code that the app exchanges for the open id.
 */
package com.kwai.auth.common;

public class InternalResponse {
    private final String code;

    public InternalResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
