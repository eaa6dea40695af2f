/*
 * Schedules toasts on the main thread and picks a window implementation for each one. show queues
 * a ShowToastTask on a main-looper Handler under a per-instance token, using a strategy fixed at
 * construction. Strategy 0 keeps only the newest pending request, and strategy 1 spaces requests
 * out behind the last scheduled time. When the task runs, it cancels the previously shown toast
 * and calls createToast, which chooses a window from overlay permission, the top activity and the
 * SDK level. init must run first, because createToast, configure and isCustomViewSupported read
 * the stored Application.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ToastDispatcher implements ToastApi
{

	/**
	 * The Handler is static, so all instances share the main queue. Each instance's own token
	 * keeps removeCallbacksAndMessages from removing other instances' tasks.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final Object token = new Object();
	private final Object lock = new Object();
	private final int strategy;

	/**
	 * This is a weak reference, so once the window is garbage-collected the next task has nothing
	 * to cancel.
	 */
	private WeakReference<ToastWindow> currentToast;
	private Application application;
	/**
	 * Uptime in ms of the last show scheduled under strategy 1. It is volatile so a write made on
	 * one thread is visible to a later call on another.
	 */
	private volatile long lastShowTime;

	public ToastDispatcher()
	{
		this(0);
	}

	public ToastDispatcher(int strategy)
	{
		this.strategy = strategy;
		// The constructor throws for any strategy other than 0 or 1.
		if (strategy != 0 && strategy != 1)
		{
			throw new IllegalArgumentException("Please don't pass non-existent toast show strategy");
		}
	}

	public ToastWindow createToast(ViewProvider<?> viewProvider)
	{
		final ActivityTracker globalActivityProvider = ActivityTracker.getInstance();
		Activity activity = globalActivityProvider.getTopActivity();
		ToastWindow toast;

		// Windows are preferred in this order: an overlay when the app may draw over other apps
		// (API 23+), then a window on the top activity, then SDK-specific fallbacks. Below API 29
		// with notifications off, the legacy window is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(application))
		{
			toast = new OverlayToastWindow(application);
		}
		else if (activity != null)
		{
			toast = new ActivityToastWindow(activity);
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
		{
			toast = new Api25ToastWindow(application);
		}
		else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && !isNotificationEnabled(application))
		{
			toast = new LegacyToastWindow(application);
		}
		else
		{
			toast = new SystemToastWindow(application);
		}

		// The view provider's view, gravity and margins are applied only when
		// isCustomViewSupported allows it.
		if (isCustomViewSupported(toast))
		{
			configure(toast, viewProvider);
		}

		return toast;
	}

	@Override
	public void init(Application application)
	{
		this.application = application;
		ActivityTracker.getInstance().register(application);
	}

	@Override
	public void show(ToastRequest request)
	{
		switch (strategy)
		{
			case 0:
				// 取消尚未显示的，只显示最新一条
				handler.removeCallbacksAndMessages(token);
				// Example: a delay of 0 at uptime 10000 runs at 10200. Any call before then
				// removes the pending task, so only the newest request shows.
				long time = SystemClock.uptimeMillis() + request.delay + 200;
				handler.postAtTime(new ShowToastTask(request), token, time);
				break;
			case 1:
				// 排在上一条之后依次显示
				time = SystemClock.uptimeMillis() + request.delay + 200;
				long delay = getDuration(request);
				if (time < lastShowTime + delay)
				{
					time = lastShowTime + delay;
				}
				handler.postAtTime(new ShowToastTask(request), token, time);
				lastShowTime = time;
				break;
		}
	}


	protected void configure(ToastWindow toast, ViewProvider<?> viewProvider)
	{
		toast.setView(viewProvider.createView(application));

		toast.setGravity(viewProvider.getGravity(),
				viewProvider.getOffsetX(),
				viewProvider.getOffsetY());
		toast.setMargin(viewProvider.getHorizontalMargin(),
				viewProvider.getVerticalMargin());
	}

	/**
	 * Returns true when the state can't be read, that is below API 19 or when the reflective
	 * AppOps lookup fails. API 24+ asks NotificationManager directly.
	 */
	protected boolean isNotificationEnabled(Context cxt)
	{
		boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			NotificationManager manager = cxt.getSystemService(NotificationManager.class);
			return manager.areNotificationsEnabled();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			AppOpsManager ops = (AppOpsManager) cxt.getSystemService(Context.APP_OPS_SERVICE);
			try
			{
				ApplicationInfo info = cxt.getApplicationInfo();
				String pkg = cxt.getPackageName();

				int uid = info.uid;
				Class cls = ops.getClass();

				Method method = cls.getMethod("checkOpNoThrow", int.class, int.class, String.class);

				Class cls2 = ops.getClass();
				Field field = cls2.getDeclaredField("OP_POST_NOTIFICATION");
				cls2 = Integer.class;
				int value = (int) field.get(cls2);

				Object objRes = method.invoke(ops, value, uid, pkg);
				int mode = (Integer) objRes;
				// Only MODE_ALLOWED counts as enabled.
				res = (mode == AppOpsManager.MODE_ALLOWED);
			}
			catch (NoSuchMethodException | NoSuchFieldException | InvocationTargetException |
			       IllegalAccessException | RuntimeException e)
			{
				e.printStackTrace();
			}
		}

		return res;
	}

	/**
	 * Custom views are allowed for CustomToastWindow types, and for any window while either the
	 * device SDK or the app's targetSdkVersion is below API 30.
	 */
	protected boolean isCustomViewSupported(ToastWindow toast)
	{
		return (toast instanceof CustomToastWindow) ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
				application.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R;
	}

	/**
	 * Maps LENGTH_SHORT to 1000 ms and LENGTH_LONG to 1500 ms for strategy 1's spacing. Any other
	 * value gives 0 and adds no gap.
	 */
	protected int getDuration(ToastRequest request)
	{
		switch (request.duration)
		{
			case Toast.LENGTH_SHORT:
				return 1000;
			case Toast.LENGTH_LONG:
				return 1500;
		}
		return 0;
	}

	private class ShowToastTask implements Runnable
	{

		private final ToastRequest request;

		private ShowToastTask(ToastRequest request)
		{
			this.request = request;
		}

		@Override
		public void run()
		{
			// The previous toast is cancelled before the next is created, so the new one replaces
			// it rather than overlapping it.
			ToastWindow previousToast = null;
			if (currentToast != null)
			{
				previousToast = currentToast.get();
			}

			if (previousToast != null)
			{
				previousToast.cancel();
			}

			// The window is created when the task runs, so its type follows the top activity and
			// permissions at that moment, not at request time.
			ToastWindow toast = createToast(request.viewProvider);
			currentToast = new WeakReference<>(toast);
			toast.setDuration(request.duration);
			toast.setText(request.text);
			toast.show();
		}
	}
}
