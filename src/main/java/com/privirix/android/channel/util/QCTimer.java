package com.privirix.android.channel.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers on the main thread. A task first runs one period after it is registered, then every
 * period while it repeats. Cancel, pause and resume of a name that has no timer do nothing.
 */
public final class QCTimer {

    private static final Map<String, Entry> timers = new HashMap<>();

    private static Handler handler;

    private QCTimer() {
    }

    /**
     * Starts a timer under name, replacing any timer already under that name.
     */
    public static synchronized void registerTimer(String name, long periodMs, boolean repeat, Runnable task) {
        Entry old = timers.remove(name);
        if (old != null) {
            getHandler().removeCallbacks(old);
        }
        Entry entry = new Entry(name, periodMs, repeat, task);
        timers.put(name, entry);
        schedule(entry, periodMs);
    }

    /**
     * Stops the timer; it may be called from the timer's own task.
     */
    public static synchronized void cancelTimer(String name) {
        Entry entry = timers.remove(name);
        if (entry != null) {
            getHandler().removeCallbacks(entry);
        }
    }

    /**
     * Holds the timer, keeping the time left until its next run.
     */
    public static synchronized void pauseTimer(String name) {
        Entry entry = timers.get(name);
        if (entry != null && entry.remainingMs < 0) {
            getHandler().removeCallbacks(entry);
            entry.remainingMs = Math.max(0L, entry.nextRunAt - SystemClock.uptimeMillis());
        }
    }

    /**
     * Continues a paused timer with the time that was left; a running timer is left as it is.
     */
    public static synchronized void resumeTimer(String name) {
        Entry entry = timers.get(name);
        if (entry != null && entry.remainingMs >= 0) {
            long delay = entry.remainingMs;
            entry.remainingMs = -1L;
            schedule(entry, delay);
        }
    }

    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static void schedule(Entry entry, long delayMs) {
        entry.nextRunAt = SystemClock.uptimeMillis() + delayMs;
        getHandler().postDelayed(entry, delayMs);
    }

    private static final class Entry implements Runnable {
        final String name;
        final long periodMs;
        final boolean repeat;
        final Runnable task;
        long nextRunAt;
        /** Time left when paused; -1 while running. */
        long remainingMs = -1L;

        Entry(String name, long periodMs, boolean repeat, Runnable task) {
            this.name = name;
            this.periodMs = periodMs;
            this.repeat = repeat;
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (QCTimer.class) {
                if (timers.get(name) != this) {
                    return;
                }
                // The next run is set up before the task, so the task can still cancel it.
                if (repeat) {
                    schedule(this, periodMs);
                } else {
                    timers.remove(name);
                }
            }
            task.run();
        }
    }
}
