/*
 * Stand-in for the Kuaishou open SDK's com.kwai.auth.common.InternalResponse: a successful login's
 * answer, carrying the authorisation code that the app exchanges for the open id and the state of
 * the request that it answers.
 */
package com.kwai.auth.common;

public class InternalResponse {
    private final String code;
    private final String state;

    public InternalResponse(String code, String state) {
        this.code = code;
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }
}
