/*
 * Base for a foreground Service that calls onHeartBeat again and again on a java.util.Timer
 * thread. onCreate puts the service in the foreground and then calls onHeartBeatStart. Each
 * onStartCommand replaces any earlier schedule with a fresh timer and task built from the
 * subclass's getInitialDelay and getPeriod. onDestroy calls onHeartBeatStop and cancels both.
 * Subclasses supply the timing and the three callbacks, and onHeartBeat runs off the main thread.
 */
package com.privirix.qcsdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.privirix.qcsdk.util.QCLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 心跳服务
 * 负责定时调用心跳接口
 */
public abstract class AbsHeartBeatService extends Service {

    private static final String TAG = "HeartBeatService";

    /**
     * These initial timer and task objects are never scheduled, because onStartCommand replaces
     * both before it calls schedule.
     */
    private Timer timer = new Timer();// new一个定时器
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            onHeartBeat();
        }
    };

    /**
     * Both values are in milliseconds, as Timer.schedule expects, and a period of zero or less
     * leaves no heartbeat scheduled.
     */
    public abstract long getInitialDelay();

    public abstract long getPeriod();

    /**
     * 心跳服务启动的事件
     */
    public abstract void onHeartBeatStart();

    /**
     * 心跳服务停止事件
     */
    public abstract void onHeartBeatStop();

    /**
     * HeartBeat处理
     */
    public abstract void onHeartBeat();

    @Override
    public IBinder onBind(Intent intent) {
        QCLog.d(TAG, "onBind()");
        // Returning null means the service can only be started, not bound.
        return null;
    }


    /**
     * This must run soon after start, because a service launched with startForegroundService has
     * to call startForeground within a system time limit. On O and later it first creates the
     * "service" channel with IMPORTANCE_NONE for a minimum-priority, ongoing notification. R and
     * later also pass the data-sync foreground type. Any exception is only printed.
     */
    private void startForegroundNotification() {
        try {
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "service";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "service",
                        NotificationManager.IMPORTANCE_NONE);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);
                notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setCategory(CHANNEL_ID)
                        .build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(10, notification);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                notification = new Notification();
                startForeground(10, notification);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            } else {
                notification = new Notification();
                startForeground(10, notification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();

        QCLog.d(TAG, "onCreate()");
        onHeartBeatStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        QCLog.i(TAG, "onDestroy()");
        onHeartBeatStop();
        try {
            if (timer != null) {
                // Cancelling ends the timer thread and its pending runs, but a task that is
                // already running is not interrupted.
                timer.cancel();
                timer.purge();
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        QCLog.d(TAG, "onStartCommand()");
        try {
            // Each start command restarts the schedule, and a new Timer is needed because a
            // cancelled one rejects tasks. For example, a 60000 ms delay and a 30000 ms period
            // give the first onHeartBeat one minute after this call. After that it runs every 30
            // s, measured from when the previous run actually started (fixed-delay).
            if (getPeriod() > 0) {
                QCLog.d(TAG, "Start monitoring heartbeat service");
                if (timer != null) {
                    timer.cancel();// 将原任务从队列中移除
                    timer.purge();
                    timer = null;
                }
                if (timer == null) {
                    timer = new Timer();
                }
                if (timerTask != null) {
                    timerTask.cancel();// 将原任务从队列中移除
                    timerTask = null;
                }
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        onHeartBeat();
                    }
                };

                timer.schedule(timerTask, getInitialDelay(), getPeriod());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            QCLog.e(TAG, "onStartCommand, error: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            QCLog.e(TAG, "onStartCommand, err: " + e.getMessage());
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until something starts it again.
        return Service.START_NOT_STICKY;
    }

}
