/*
 * Registers one lifecycle callback that counts activities started but not yet stopped across the
 * app. A change from 0 to 1 reports foreground with the activity being started, and a change from
 * 1 to 0 reports background with the activity being stopped. Each watch call adds an independent
 * callback with its own counter, and nothing unregisters it. Lifecycle callbacks arrive on the
 * main thread, so the plain counter needs no lock.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用前后台切换监听：第一个 Activity 可见时为前台，最后一个不可见时为后台。
 */
public class AppLifecycleWatcher {

    public interface AppLifecycleListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    public static void watch(Application app, final AppLifecycleListener listener) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts activities started and not yet stopped since this callback was registered.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old value, so only the first visible activity
                // reports foreground.
                if (started++ == 0) {
                    listener.onForeground(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going negative when watch is called while an
                // activity is already started. In that case that activity's stop finds 0 and is
                // ignored.
                if (started > 0 && --started == 0) {
                    listener.onBackground(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
