/*
 * Chooses and controls the heartbeat mechanism for the process. On Lollipop and later,
 * startHeartBeat and stopHeartBeat drive the HeartJobTaskManager main-thread loop. On earlier
 * versions they start or stop HeartBeatService, checking the running-services list first so a
 * running service is not started again and a stopped one is not stopped. All start and stop
 * methods are synchronized on the single instance.
 */
package com.privirix.qcsdk.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.privirix.qcsdk.util.QCLog;

import java.util.List;

public class HeartBeatServiceManager {
    private static final String TAG = "HeartBeatServiceManager";
    private static HeartBeatServiceManager instance = new HeartBeatServiceManager();

    public static HeartBeatServiceManager getInstance() {
        return instance;
    }

    private ActivityManager activityManager = null;
    private HeartBeatServiceManager() {
    }

    /**
     * The ActivityManager is cached from the first context passed, and later contexts are ignored.
     */
    public ActivityManager getActivityManager(Context context) {
        if(activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }
    public synchronized void startServiceIfNeeded(Context ctx, Class<? extends Service> serviceClass) {
        // Null arguments or an already running service both return without starting anything.
        if (ctx == null || serviceClass == null) {
            return;  // 异常
        }

        if (isServiceRunning(ctx, serviceClass.getCanonicalName())) { // 服务存在直接返回
            return;
        }

        try {
            // From O on, the app starts the service with startForegroundService, which obliges the
            // service to call startForeground; AbsHeartBeatService does that in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(new Intent(ctx, serviceClass));

                QCLog.d(TAG, "start Service method:startForegroundService");
            } else {
                ctx.startService(new Intent(ctx, serviceClass));
                QCLog.d(TAG, "start Service method:startService");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isServiceRunning(Context context, String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }

        // 获取当前运行的services
        List<ActivityManager.RunningServiceInfo> runningService = getActivityManager(context).getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningService.size(); i++) {
            // 得到当前运行的service名称
            if (runningService.get(i).service.getClassName().equals(serviceName)) {
                return true; // 存在服务
            }
        }
        return false; // 这里如果没有则返回false
    }
    public synchronized void startHeartBeat(Context ctx) {
        QCLog.d(TAG, "startService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The started flag keeps a second call from resetting the pending one-minute first
            // tick.
            if (!HeartJobTaskManager.getInstance().isStarted()) {
                HeartJobTaskManager.getInstance().start(ctx);
            }
        } else {
            startServiceIfNeeded(ctx, HeartBeatService.class);
        }
    }
    public synchronized void stopServiceIfRunning(Context ctx, Class<? extends Service> serviceClass) {

        if (ctx == null || serviceClass == null) {
            return;  // 异常
        }

        if (!isServiceRunning(ctx, serviceClass.getCanonicalName())) { // 不存在服务直接返回
            return;
        }

        try {
            ctx.stopService(new Intent(ctx, serviceClass));
            QCLog.d(TAG, "stop Service method");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public synchronized void stopHeartBeat(Context ctx) {
        QCLog.d(TAG, "stopService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // stop only removes the handler's pending callbacks and clears the flag.
            if (HeartJobTaskManager.getInstance() != null) {
                if (HeartJobTaskManager.getInstance().isStarted()) {
                    HeartJobTaskManager.getInstance().stop();
                }
            }
        } else {
            // 首先要检测服务是否启动了, 如果是null值不启动的话则程序运行会出现问题
            stopServiceIfRunning(ctx, HeartBeatService.class);
        }
    }
}
