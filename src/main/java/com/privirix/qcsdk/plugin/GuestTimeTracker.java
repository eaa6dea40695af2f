package com.privirix.qcsdk.plugin;

/**
 * The guest play time of PlayTimeTracker under the name QCPlatformEx uses; reset() is inherited.
 */
public final class GuestTimeTracker extends PlayTimeTracker {
    /**
     * 已用游客时长（秒）
     */
    public static long getElapsed() {
        return getPlayDuration();
    }
}
