/*
 * Reaches the Toast's private mTN object through reflection and replaces its mHandler with a
 * wrapper that forwards each message and drops a BadTokenException. If reflection fails, the
 * exception is printed and the toast behaves as a plain SystemToastWindow.
 */
package com.privirix.qcsdk.core;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 系统 Toast，用于 Android 7.1：窗口令牌失效时（Toast 显示前页面已关闭）系统会抛出 BadTokenException，
 * 这里替换 Toast 内部的 Handler，丢弃这一条而不崩溃。
 */
class Api25ToastWindow extends SystemToastWindow {

    Api25ToastWindow(Application application) {
        super(application);
        try {
            Field tnField = android.widget.Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(tn, new SafeHandler((Handler) handlerField.get(tn)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler target;

        SafeHandler(Handler target) {
            // Uses the same looper as the wrapped handler, so messages are still handled on that
            // thread.
            super(target.getLooper());
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Only BadTokenException is caught; any other exception still propagates.
                target.handleMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }
}
