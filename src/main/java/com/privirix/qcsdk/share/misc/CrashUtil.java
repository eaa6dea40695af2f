/*
 * A single instance, created when the class loads, installs itself as the process-wide default
 * handler on init and remembers the handler that was there before. On a crash it logs the package
 * name, the thread name and the throwable, then passes the crash to that earlier handler. If there
 * was no earlier handler, it only logs.
 */
package com.privirix.qcsdk.share.misc;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常记录：把崩溃写入日志后交还给原来的默认处理器
 */
public class CrashUtil implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashUtil";
    private static final CrashUtil sInstance = new CrashUtil();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String mPackageName;

    private CrashUtil() {
    }

    public static CrashUtil getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mPackageName = context.getPackageName();
        // 重复 init 时不把自己当作原处理器，避免循环调用
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in " + mPackageName + ", thread " + thread.getName(), throwable);
        // Calling init again keeps the first saved handler, so crashes are still passed on exactly
        // once.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
