package com.privirix.qcsdk.plugin;

import android.app.Activity;
import android.content.Context;

import com.privirix.qcsdk.util.QCLog;

import java.lang.reflect.Method;

/**
 * JoDong 平台插件的代理。插件通过反射查找，插件不存在时 isClassFound 为 false，isInner 返回 false，
 * getUserToken 返回 null，init 什么也不做，不会抛出异常。
 */
public class PluginDelegate {
    private static final String TAG = "PluginDelegate";
    private static final String JODONG_IMPL = "com.privirix.qcsdk.plugin.jodong.JoDongDelegate";
    private static final PluginDelegate instance = new PluginDelegate();

    /**
     * True once registerServiceImpls has found the JoDong module.
     */
    public boolean isClassFound = false;
    private Object jodongImpl = null;

    public static PluginDelegate getInstance() {
        return instance;
    }

    private PluginDelegate() {
    }

    /**
     * Looks the JoDong module up by class name and keeps its getInstance() result.
     */
    public void registerServiceImpls() {
        try {
            Class cls = Class.forName(JODONG_IMPL);
            Method method = cls.getMethod("getInstance");
            jodongImpl = method.invoke(null);
            isClassFound = jodongImpl != null;
        } catch (ClassNotFoundException e) {
            QCLog.w(TAG, JODONG_IMPL + " not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the game runs inside the JoDong environment.
     */
    public boolean isInner(Context context) {
        Object result = invokeJoDongMethod("isInner", new Class[]{Context.class}, context);
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * The JoDong host's user token, or null.
     */
    public String getUserToken(Context context) {
        Object result = invokeJoDongMethod("getUserToken", new Class[]{Context.class}, context);
        return result instanceof String ? (String) result : null;
    }

    public void init(Activity activity) {
        invokeJoDongMethod("init", new Class[]{Activity.class}, activity);
    }

    /**
     * Returns the method's result, or null when the module is absent or the call fails.
     */
    private Object invokeJoDongMethod(String methodName, Class<?>[] paramTypes, Object... args) {
        if (jodongImpl == null) {
            return null;
        }
        try {
            Method method = jodongImpl.getClass().getMethod(methodName, paramTypes);
            return method.invoke(jodongImpl, args);
        } catch (Exception e) {
            QCLog.e(TAG, "Failed to invoke method: " + methodName + ", " + e);
            return null;
        }
    }
}
