/*
 * Forwards application start and post-consent init to the push module, which it finds by
 * reflection from its class name. registerServiceImpls has to run first; until it finds the
 * module, each forwarded call is logged and dropped. Both calls go through invokePushMethod, which
 * looks up a public method by name taking one Context and logs any failure instead of throwing.
 */
package com.privirix.qcsdk.plugin;

import android.content.Context;

import com.privirix.qcsdk.util.QCLog;

import java.lang.reflect.Method;

/**
 * 推送的相关代理。推送模块通过反射查找，模块不存在时这里的函数什么也不做，也不会抛出异常。
 */
public class PushDelegate {
    private static final String TAG = "PushDelegate";
    private static final String PUSH_IMPL = "com.privirix.qcsdk.plugin.jpush.QCSDKPushDelegate";
    private static final PushDelegate instance = new PushDelegate();

    private Object pushImpl = null;

    public static PushDelegate getInstance() {
        return instance;
    }

    private PushDelegate() {
    }

    /**
     * Looks the push module up by class name and keeps its getInstance() result; absent, pushImpl
     * stays null.
     */
    public void registerServiceImpls() {
        try {
            Class cls = Class.forName(PUSH_IMPL);
            Method method = cls.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            pushImpl = method.invoke(null);
        } catch (ClassNotFoundException e) {
            QCLog.w(TAG, PUSH_IMPL + " not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Application start, before privacy consent.
     */
    public void onAppCreate(Context context) {
        invokePushMethod("onAppCreate", context);
    }

    /**
     * Third-party init, after privacy consent.
     */
    public void init(Context context) {
        invokePushMethod("init", context);
    }

    private void invokePushMethod(String methodName, Context context) {
        if (pushImpl == null) {
            QCLog.w(TAG, methodName + ": push module not registered");
            return;
        }
        try {
            // getMethod finds only public methods whose one parameter is declared exactly as
            // Context.
            Method method = pushImpl.getClass().getMethod(methodName, Context.class);
            method.invoke(pushImpl, context);
        } catch (Exception e) {
            QCLog.e(TAG, "Failed to invoke method: " + methodName + ", " + e);
        }
    }
}
