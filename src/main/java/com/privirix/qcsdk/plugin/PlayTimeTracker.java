package com.privirix.qcsdk.plugin;

import com.privirix.qcsdk.util.LocalPrefs;

/**
 * 游客已用游戏时长（秒）。The total is kept in LocalPrefs, so it carries over to the next app run
 * until reset() clears it. GuestTimeTracker reads the same value under its own name.
 */
public class PlayTimeTracker {
    private static final String KEY_GUEST_PLAY_TIME = "guest_play_time";

    /**
     * A missing or unreadable stored value counts as 0.
     */
    public static synchronized long getPlayDuration() {
        String value = LocalPrefs.getInstance().getString(KEY_GUEST_PLAY_TIME);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds seconds to the stored total and returns true once the total has reached limit.
     */
    public static synchronized boolean addGuestTime(long seconds, long limit) {
        long total = getPlayDuration() + seconds;
        LocalPrefs.getInstance().putString(KEY_GUEST_PLAY_TIME, String.valueOf(total));
        return total >= limit;
    }

    public static synchronized void reset() {
        LocalPrefs.getInstance().putString(KEY_GUEST_PLAY_TIME, null);
    }
}
