/*
 * Stand-in for the Qiyu (NetEase) customer-service SDK's entry point com.qiyukf.unicorn.api.Unicorn,
 * which no registry here serves. It holds the chat's state in this process: the configuration, the
 * user info it was given, the unread count and its listeners, and the chat that was opened last.
 * No chat screen is started and nothing goes over the network. Messages from the service arrive
 * only through receiveMessage(), which a test calls; opening the chat reads them (count back to 0).
 * Listeners are told on the main thread.
 */
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Unicorn {
    private static final String TAG = "Unicorn";

    private static Context appContext;
    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static boolean initialised;
    private static YSFUserInfo userInfo;
    private static int unreadCount;
    private static String openedTitle;
    private static ConsultSource openedSource;
    private static final List<UnreadCountChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** First step of the two-step start: keeps the settings; initSdk then starts the SDK. */
    public static synchronized boolean config(Context context, String key, YSFOptions ysfOptions, UnicornImageLoader loader) {
        appContext = context.getApplicationContext();
        appKey = key;
        options = ysfOptions;
        imageLoader = loader;
        return true;
    }

    /** Starts the SDK; it needs config to have run first. */
    public static synchronized void initSdk() {
        initialised = appContext != null;
        if (!initialised) {
            Log.e(TAG, "initSdk before config");
        }
    }

    public static synchronized boolean isInit() {
        return initialised;
    }

    /** Keeps the user shown to the staff in the chat. */
    public static synchronized boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    /** The user info last given by setUserInfo, or null after logout. */
    public static synchronized YSFUserInfo getUserInfo() {
        return userInfo;
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } else {
            listeners.remove(listener);
        }
    }

    public static synchronized int getUnreadCount() {
        return unreadCount;
    }

    /** Opens the chat: keeps the title and source, and the messages count as read. */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        synchronized (Unicorn.class) {
            if (!initialised) {
                Log.e(TAG, "openServiceActivity before initSdk");
                return;
            }
            openedTitle = title;
            openedSource = source;
        }
        setUnreadCount(0);
    }

    /** Title of the chat opened last, or null. */
    public static synchronized String getOpenedTitle() {
        return openedTitle;
    }

    /** Source of the chat opened last, or null. */
    public static synchronized ConsultSource getOpenedSource() {
        return openedSource;
    }

    /**
     * A message from the service arrives (called by a test): the unread count goes up by one and
     * the listeners are told. Returns false, and nothing changes, before initSdk.
     */
    public static boolean receiveMessage() {
        int count;
        synchronized (Unicorn.class) {
            if (!initialised) {
                return false;
            }
            count = unreadCount + 1;
        }
        setUnreadCount(count);
        return true;
    }

    /** Drops the user info and the chat with its messages. */
    public static void logout() {
        synchronized (Unicorn.class) {
            userInfo = null;
            openedTitle = null;
            openedSource = null;
        }
        setUnreadCount(0);
    }

    /** Drops the kept messages. */
    public static void clearCache() {
        setUnreadCount(0);
    }

    private static void setUnreadCount(final int count) {
        synchronized (Unicorn.class) {
            if (unreadCount == count) {
                return;
            }
            unreadCount = count;
        }
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (UnreadCountChangeListener l : listeners) {
                    l.onUnreadCountChange(count);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }
}
