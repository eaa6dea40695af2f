/*
 * Runs one heartbeat per JobScheduler job with id 512 and keeps queueing the next job. onStartJob
 * starts a HeartBeatTask whose success and error callbacks both call jobFinished. onDestroy then
 * schedules a new job from buildJobInfo, replacing any pending one with the same id. On N and
 * later each job is a one-off about a minute out; below N it is periodic every minute.
 */
package com.privirix.qcsdk.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.privirix.qcsdk.core.HeartBeatTask;
import com.privirix.qcsdk.util.QCLog;

public class HeartJobService extends JobService {
	private static final String TAG = "HeartJobService";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		QCLog.i(TAG, "JobService onDestroy");

		try {
			// Each time the system destroys this service, a fresh job is scheduled, and any
			// failure is only logged.
			scheduleJob(getJobScheduler(this), buildJobInfo(this));
		} catch (NullPointerException e) {
			e.printStackTrace();
			QCLog.e(TAG, "JobService onDestroy err: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			QCLog.e(TAG, "JobService err: " + e.getMessage());
		}
	}

	public static void scheduleJob(JobScheduler mJobScheduler, JobInfo info) {
		if (mJobScheduler != null) {
			// Cancelling id 512 first leaves at most one pending heartbeat job.
			mJobScheduler.cancel(512);
			mJobScheduler.schedule(info);
		}
	}

	public static JobScheduler getJobScheduler(Context context) {
		JobScheduler mJobScheduler;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mJobScheduler = context.getSystemService(JobScheduler.class);
		} else {
			mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		}
		return mJobScheduler;
	}

	public static JobInfo buildJobInfo(Context context) {
		JobInfo jobInfo;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The minimum latency and the override deadline are both 60000 ms, so the job runs
			// about a minute later whether or not the network constraint is met. Retries use a
			// linear backoff of 60000 ms.
			jobInfo = new JobInfo.Builder(512, new ComponentName(context.getPackageName(), HeartJobService.class.getName()))
					// 重试策略
					.setBackoffCriteria(1000 * 60, JobInfo.BACKOFF_POLICY_LINEAR)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setMinimumLatency(1000 * 60)
					.setOverrideDeadline(1000 * 60)
					.build();
		} else {
			jobInfo = new JobInfo.Builder(512, new ComponentName(context.getPackageName(), HeartJobService.class.getName()))
					.setBackoffCriteria(1000 * 60, JobInfo.BACKOFF_POLICY_LINEAR)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(1000 * 60)
					.build();
		}
		return jobInfo;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		QCLog.i(TAG, "JobService onStartJob");
		try {
			QCLog.i(TAG, "The game is called regularly the heart method，Run heart_beat_task");
			HeartBeatTask heart_beat_task = new HeartBeatTask(this, TAG, new RequestCallback2() {
				@Override
				public void onSuccess(Object obj) {
					finishJob(params);
				}

				@Override
				public void onError(int errCode, String errMsg, Exception e) {
					finishJob(params);
				}
			});
			heart_beat_task.execute(new HeartBeatTask.HeartBeatArgs());
		} catch (Exception e) {
			e.printStackTrace();
			QCLog.e(TAG, "The game is called regularly the heart method，Exception:  " + e.getMessage());
		}
		// Returning true tells JobScheduler the work continues asynchronously, and the job stays
		// active until finishJob calls jobFinished.
		return true;
	}

	public void finishJob(JobParameters jobParameters) {
		QCLog.i(TAG, "JobService doJobFinished");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Passing false means the finished job is not rescheduled as a retry.
			jobFinished(jobParameters, false);
		}
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		QCLog.i(TAG, "JobService onStopJob");
		// Returning false means a job stopped by the system is dropped instead of retried.
		return false;
	}

}
