/*
 * Tracks activities and offers small UI helpers. Lifecycle callbacks, registered once per
 * Application, keep activityStack ordered so that its last element is the activity most recently
 * created or resumed. getCurrentActivity, getPreActivty and getSpecifyActivity read the stack from
 * the top and skip finishing activities. SDK screens add and remove themselves in sdkActivities so
 * that finishAllActivities can close them all. Each list is guarded by its own monitor. The rest
 * covers dp conversion, resource lookup by name, immersive mode, a fast-click guard, notifications
 * and dialog closing through DialogUtil.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 管理与界面工具。
 * 两个集合: 生命周期回调记录的全部 Activity 栈（含游戏与第三方页面，最近恢复的在顶部），
 * 以及 SDK 页面在 onCreate/onDestroy 中 addActivity/removeActivity 的列表。
 */
public class ActivityUtil {
    private static final String TAG = "ActivityUtil";
    /**
     * Milliseconds, compared against SystemClock.elapsedRealtime.
     */
    private static final long FAST_CLICK_WINDOW = 500;

    /**
     * Package-private. It is set by init, or by the first registerActivityLifecycleCallback while
     * it is still null, and read by startBaseActivity and getAppLabel.
     */
    static Application application;

    private static final List<Activity> activityStack = new ArrayList<>();
    private static final List<Activity> sdkActivities = new ArrayList<>();
    /**
     * Maps a slot to the elapsedRealtime of its last accepted click.
     */
    private static final SparseArray<Long> lastClickTimes = new SparseArray<>();
    /**
     * The application that currently holds lifecycleCallbacks, or null when none does.
     */
    private static Application callbackOwner;

    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A newly created activity counts as current even before it resumes.
            moveToTop(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moveToTop(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activityStack) {
                // Entries leave only on destroy, so finished but not yet destroyed activities stay
                // in the list and the lookups skip them through isFinishing.
                activityStack.remove(activity);
            }
        }
    };

    private static void moveToTop(Activity activity) {
        synchronized (activityStack) {
            // Removing before adding keeps each activity in the list once. For example, with [A,
            // B], A resuming gives [B, A].
            activityStack.remove(activity);
            activityStack.add(activity);
        }
    }

    public static void init(Application app) {
        application = app;
    }

    /**
     * Registers once; a second call with the same application does nothing.
     */
    public static synchronized void registerActivityLifecycleCallback(Application app) {
        // A second call with a different application also registers, and that application becomes
        // callbackOwner. Only callbackOwner can later unregister.
        if (app == null || callbackOwner == app) {
            return;
        }
        if (application == null) {
            application = app;
        }
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        callbackOwner = app;
    }

    public static synchronized void unregisterActivityLifecycleCallbacks(Application app) {
        if (app != null && callbackOwner == app) {
            app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            callbackOwner = null;
            synchronized (activityStack) {
                // Clearing drops the references so that no activity is kept alive after
                // unregistering.
                activityStack.clear();
            }
        }
    }

    /**
     * The most recently created or resumed activity that is not finishing, or null.
     */
    public static Activity getCurrentActivity() {
        synchronized (activityStack) {
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * The activity directly beneath the current one, or null.
     */
    public static Activity getPreActivty() {
        synchronized (activityStack) {
            // With no current activity, indexOf(null) is -1 and null is returned. The activity
            // below is not checked for finishing: with [A, B, C] where C is finishing, the current
            // activity is B and the method returns A.
            int index = activityStack.indexOf(getCurrentActivity());
            return index > 0 ? activityStack.get(index - 1) : null;
        }
    }

    public static Activity getSpecifyActivity(Class<? extends Activity> cls) {
        synchronized (activityStack) {
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                // Only the exact class matches; subclasses of cls are not returned.
                if (activity.getClass() == cls && !activity.isFinishing()) {
                    return activity;
                }
            }
        }
        return null;
    }

    public static void addActivity(Activity activity) {
        synchronized (sdkActivities) {
            // Null and an activity already in the list are ignored.
            if (activity != null && !sdkActivities.contains(activity)) {
                sdkActivities.add(activity);
            }
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (sdkActivities) {
            sdkActivities.remove(activity);
        }
    }

    /**
     * Finishes every SDK screen registered with addActivity.
     */
    public static void finishAllActivities() {
        List<Activity> copy;
        synchronized (sdkActivities) {
            // The list is copied and cleared under the lock and the activities are finished
            // outside it, so their own removeActivity calls never touch the list during the loop.
            copy = new ArrayList<>(sdkActivities);
            sdkActivities.clear();
        }
        for (Activity activity : copy) {
            finishActivity(activity);
        }
    }

    public static void finishActivity(Activity activity) {
        // The isFinishing check avoids calling finish twice on the same activity.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void finishBaseActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void finishBaseActivity2(Activity activity) {
        finishActivity(activity);
    }

    /**
     * Starts for a result from the given activity. Without a live activity the current one is
     * used, and without any the application starts it in a new task.
     */
    public static void startBaseActivity(Activity from, Intent intent, int requestCode) {
        // A finishing source is replaced by the current activity, so the result goes to a live
        // screen.
        if (from == null || from.isFinishing()) {
            from = getCurrentActivity();
        }
        if (from != null) {
            from.startActivityForResult(intent, requestCode);
        } else if (application != null) {
            // Starting from the Application needs NEW_TASK, and in this branch requestCode is not
            // used and no result comes back.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } else {
            QCLog.e(TAG, "startBaseActivity: no activity to start from");
        }
    }

    /**
     * True when the same slot was accepted less than 500 ms ago.
     */
    public static boolean isFastClick(int slot) {
        long now = SystemClock.elapsedRealtime();
        synchronized (lastClickTimes) {
            Long last = lastClickTimes.get(slot);
            // Example: slot 1 is accepted at 1000 ms. A call at 1300 returns true and keeps 1000.
            // A call at 1600 is 600 ms later, so it returns false and records 1600. Rejected
            // clicks do not extend the window.
            if (last != null && now - last < FAST_CLICK_WINDOW) {
                return true;
            }
            lastClickTimes.put(slot, now);
        }
        return false;
    }

    public static int dp2Pix(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 沉浸式全屏：隐藏状态栏和导航栏，滑出后自动隐藏。
     */
    public static void fullScreenMode(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            // The LAYOUT flags lay content out as if the bars were already hidden, so the layout
            // does not jump when they show. IMMERSIVE_STICKY lets a swipe reveal the bars for a
            // moment.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Colour resource by name; 0 (transparent) when there is none.
     */
    public static int getColor(Context context, String colorResName) {
        int id = getResId(context, colorResName, "color");
        // getIdentifier gives 0 for an unknown name, which is returned without a lookup.
        return id == 0 ? 0 : ContextCompat.getColor(context, id);
    }

    /**
     * String resource by name; null when there is none.
     */
    public static String getString(Context context, String stringResName) {
        int id = getResId(context, stringResName, "string");
        return id == 0 ? null : context.getString(id);
    }

    public static int getResId(Context context, String name, String defType) {
        // Searches the context's own package and returns 0 when no resource has that name and
        // type.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getAppLabel() {
        if (application == null) {
            // Before init or registration there is no application, so the label is empty.
            return "";
        }
        ApplicationInfo info = application.getApplicationInfo();
        return String.valueOf(application.getPackageManager().getApplicationLabel(info));
    }

    /**
     * Closes the SDK dialogs shown on this activity.
     */
    public static void closeDialog(Activity activity) {
        DialogUtil.dismissFor(activity);
    }

    public static void closeAllDialog() {
        DialogUtil.dismissAll();
    }

    /**
     * @param channelId   通知渠道 id
     * @param channelName 通知渠道名称
     * @param title       通知标题
     * @param content     通知内容
     * @param intent      点击通知打开的页面
     * @param requestCode PendingIntent 请求码
     * @param notificationId 通知 id，removeNotification 用同一个 id 取消
     */
    public static void sendNotification(Context context, String channelId, String channelName, String title,
                                        String content, Intent intent, int requestCode, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Channels exist only from Android 8. Creating a channel again with the same id does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The caller's intent is modified here; NEW_TASK is needed because the activity is
        // launched from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from Android 6 and is required for apps targeting Android 12
            // or later.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // With FLAG_UPDATE_CURRENT, reusing a requestCode replaces the extras in an earlier
        // notification's pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    public static void removeNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
