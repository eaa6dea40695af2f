package com.privirix.qcsdk.core;

import android.app.Activity;
import android.app.Application;

import com.privirix.qcsdk.util.ActivityUtil;

/**
 * The top activity for toasts; the tracking itself is ActivityUtil's activity stack.
 */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return instance;
    }

    public void register(Application application) {
        ActivityUtil.registerActivityLifecycleCallback(application);
    }

    /**
     * May be null.
     */
    public Activity getTopActivity() {
        return ActivityUtil.getCurrentActivity();
    }
}
