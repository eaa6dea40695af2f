/*
 * Stand-in for the Kuaishou open SDK's login entry com.kwai.auth.KwaiAuthAPI, which no registry here
 * serves. A Kuaishou login needs Kuaishou's own authorisation screen (in the Kuaishou app or on its
 * web page) and Kuaishou's server to issue the code; neither exists here, so every request ends in
 * onFailed, on the main thread, with the request's state. Only a test's own call to setNextCode
 * stands for a player who authorises the next request: it ends in onSuccess with that code and the
 * request's state, as Kuaishou answers.
 */
package com.kwai.auth;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.kwai.auth.common.InternalResponse;
import com.kwai.auth.login.kwailogin.KwaiAuthRequest;

public class KwaiAuthAPI {
    private static final KwaiAuthAPI instance = new KwaiAuthAPI();
    private static Application application;
    private static String nextCode;

    private KwaiAuthAPI() {
    }

    public static synchronized void init(Application app) {
        application = app;
    }

    /** Sets the code that answers the next request, once (for tests). */
    public static synchronized void setNextCode(String code) {
        nextCode = code;
    }

    public static KwaiAuthAPI getInstance() {
        return instance;
    }

    public void sendRequest(Activity activity, final KwaiAuthRequest request, final ILoginListener listener) {
        final String detail;
        final String code;
        synchronized (KwaiAuthAPI.class) {
            detail = application == null ? "KwaiAuthAPI.init was not called"
                    : "no Kuaishou authorisation service is reachable";
            code = application == null ? null : nextCode;
            nextCode = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code != null) {
                    listener.onSuccess(new InternalResponse(code, request.getState()));
                } else {
                    listener.onFailed(request.getState(), -1, detail);
                }
            }
        });
    }
}
