/*
 * Runs the heartbeat on Lollipop and later as a self-reposting Runnable on a main-looper Handler.
 * start records the context and schedules the first run 60 s later. Each run executes a
 * HeartBeatTask and reposts itself after the configured heart seconds, and stop removes every
 * pending callback. The started flag and the handler are read and changed under the instance lock.
 */
package com.privirix.qcsdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privirix.qcsdk.core.HeartBeatTask;
import com.privirix.qcsdk.core.LogConfigManager;
import com.privirix.qcsdk.util.QCLog;

public class HeartJobTaskManager {
    /**
     * The holder class builds the singleton lazily, on first getInstance, with class
     * initialization making that creation thread-safe.
     */
    private static final class InstanceHolder{
        static final HeartJobTaskManager INSTANCE = new HeartJobTaskManager();
    }

    public static HeartJobTaskManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * This context is used by every heartbeat task and is replaced on each start call.
     */
    private Context context;
    private boolean started = false;

    private Handler handler;

    public synchronized void start(Context ctx) {
        QCLog.i("HeartJobTask", "onStart");
        context = ctx;
        started = true;
        getHandler().removeCallbacks(heartTask);
        // Clearing everything before posting means repeated start calls leave a single chain and
        // restart its one-minute wait.
        getHandler().removeCallbacksAndMessages(null);
        getHandler().postDelayed(heartTask, 1000 * 60);
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void stop() {
        QCLog.i("HeartJobTask", "onDestroy");
        getHandler().removeCallbacks(heartTask);
        getHandler().removeCallbacksAndMessages(null);
        started = false;
    }

    private final Runnable heartTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The task runs on the main thread with no callback. For example, with 30 heart
                // seconds, the next run is posted 30000 ms after this one.
                HeartBeatTask heart_beat_task = new HeartBeatTask(context, "HeartJobTask", null);
                heart_beat_task.execute(new HeartBeatTask.HeartBeatArgs());
                // The delay is read on each run, so a changed heart interval takes effect at the
                // next tick. If anything above throws, this repost is skipped and the chain stops
                // as stop() does, so that the next startHeartBeat starts it again.
                getHandler().postDelayed(this, 1000L * LogConfigManager.getInstance().getHeartSecond());
            } catch (Exception e) {
                e.printStackTrace();
                QCLog.e("HeartJobTask", "The game is called regularly the heart method，Exception:  " + e.getMessage());
                stop();
            }
        }
    };
}
