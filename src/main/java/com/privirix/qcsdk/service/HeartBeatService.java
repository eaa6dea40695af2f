/*
 * Concrete heartbeat service. Each timer tick posts a message to a main-looper handler, which runs
 * a HeartBeatTask with no callback, so the task is created on the main thread rather than on the
 * timer thread.
 */
package com.privirix.qcsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privirix.qcsdk.core.HeartBeatTask;
import com.privirix.qcsdk.core.LogConfigManager;
import com.privirix.qcsdk.util.QCLog;

/**
 * 心跳服务
 * 负责定时调用心跳接口
 */
public class HeartBeatService extends AbsHeartBeatService {

	private static final String TAG = "HeartBeatService";

	/**
	 * The message's what value is never examined: every message triggers one task, and any
	 * exception is only logged.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			try {
				QCLog.i(TAG, "The game is called regularly the heart method，Run heart_beat_task");
				HeartBeatTask heart_beat_task = new HeartBeatTask(HeartBeatService.this, TAG, null);
				heart_beat_task.execute(new HeartBeatTask.HeartBeatArgs());
			} catch (Exception e) {
				e.printStackTrace();
				QCLog.e(TAG, "The game is called regularly the heart method，Exception:  " + e.getMessage());
			}
		}
	};

	@Override
	public void onHeartBeatStart() {

	}

	@Override
	public void onHeartBeatStop() {
	}

	@Override
	public long getInitialDelay() {
		return 1000 * 60;
	}

	@Override
	public long getPeriod() {
		// For example, 30 heart seconds gives 30000 ms, while 0 gives 0, so the base class
		// schedules nothing.
		return 1000L * LogConfigManager.getInstance().getHeartSecond();
	}

	@Override
	public void onHeartBeat() {
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}

}
