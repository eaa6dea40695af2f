/*
 * Stand-in for the Kuaishou open SDK's login entry com.kwai.auth.KwaiAuthAPI, which no registry here
 * serves. A Kuaishou login needs Kuaishou's own authorisation screen (in the Kuaishou app or on its
 * web page) and Kuaishou's server to issue the code; neither exists here, so every request ends in
 * onFailed, on the main thread, with the request's state.
 */
package com.kwai.auth;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.kwai.auth.login.kwailogin.KwaiAuthRequest;

public class KwaiAuthAPI {
    private static final KwaiAuthAPI instance = new KwaiAuthAPI();
    private static Application application;

    private KwaiAuthAPI() {
    }

    public static synchronized void init(Application app) {
        application = app;
    }

    public static KwaiAuthAPI getInstance() {
        return instance;
    }

    public void sendRequest(Activity activity, final KwaiAuthRequest request, final ILoginListener listener) {
        final String detail;
        synchronized (KwaiAuthAPI.class) {
            detail = application == null ? "KwaiAuthAPI.init was not called"
                    : "no Kuaishou authorisation service is reachable";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(request.getState(), -1, detail);
            }
        });
    }
}
