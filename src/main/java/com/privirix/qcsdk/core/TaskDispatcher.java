/*
 * Runs SDK tasks by type through one process-wide instance. dispatch records the caller's
 * activity, reuses or builds the task for the type and keeps it in a slot per type. It then sets
 * the task's initial type, fallback type and activity before calling execute. The activity
 * references held here are also what tasks fall back to.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.core.BaseTask.TaskType;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;

import java.lang.ref.WeakReference;

public class TaskDispatcher {

    private static TaskDispatcher INSTANCE = new TaskDispatcher();

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    private WeakReference<Activity> currentActivityRef;
    private WeakReference<Activity> fallbackActivity = new WeakReference<>(null);

    /**
     * Each earlier source is skipped when it was collected or is finishing. The fallback is
     * returned unchecked, so the result can be null or a finishing activity.
     */
    public Activity getActivity() {
        Activity activity = currentActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            activity = ActivityUtil.getCurrentActivity();
        }

        if (activity == null || activity.isFinishing()) {
            activity = fallbackActivity.get();
        }
        return activity;
    }

    public void setActivity(Activity activity) {
        currentActivityRef = new WeakReference<>(activity);
    }

    /**
     * Returns the cached task when an earlier dispatch stored one, so each type keeps a single
     * object whose fields are overwritten on every call. Types without a case show a toast and
     * yield null.
     */
    private BaseTask createTask(TaskType taskType) {
        BaseTask task = tasks[taskType.ordinal()];
        if (task != null) {
            return task;
        }
        switch (taskType) {
            case CreateGuest:
                return new GuestLoginTask();
            case GuestBind:
                return new BindAccountTask();
            case CodeLogin:
                return new CodeLoginTask();
            case RegisterAcct:
                return new RegisterAccountTask();
            case RealName:
                return new TaskRealName();
            case RefreshToken:
                return new RefreshTokenTask();
            case PwdLogin:
                return new PwdLoginTask();
            case QueryUserInfo:
                return new QueryUserInfoTask();
            case QuickLogin:
                return new QuickLoginTask();
            case ChangePassword:
                return new  ChangePasswordTask();
            default:
                QCPlatformEx.getInstance().toastMessageCenter("Alert! The developer haven't register the task for " + taskType.name());
                return null;
        }
    }

    /**
     * Same as the five-argument dispatch, using Default as the fallback type.
     */
    public synchronized void dispatch(Activity activity, TaskType taskType, Object data, TaskType initialTaskType) {
        dispatch(activity, taskType, data, initialTaskType, TaskType.Default);
    }

    /**
     * A null activity keeps the dispatcher's previous activity but clears the task's own, so that
     * task falls back to getActivity here.
     */
    public synchronized void dispatch(Activity activity, TaskType taskType, Object data, TaskType initialTaskType, TaskType fallbackTaskType) {
        if (activity != null) {
            setActivity(activity);
        }

        BaseTask task = createTask(taskType);
        if (task != null) {
            tasks[taskType.ordinal()] = task;
            task.initialType = initialTaskType;
            task.fallbackType = fallbackTaskType;
            task.setActivity(activity);
            task.execute(data);
        } else {
            QCLog.e("MsgDispatcher", "doTask: task for function " + taskType.name() +  " not found");
        }
    }

    /**
     * There is one slot for each type whose ordinal is below Max, and createTask and dispatch
     * index the slots by ordinal.
     */
    private TaskDispatcher() {
        currentActivityRef = new WeakReference<>(null);
        tasks = new BaseTask[BaseTask.TaskType.Max.ordinal()];
    }

    private BaseTask[] tasks;

    public Activity getFallbackActivity() {
        return fallbackActivity.get();
    }

    public void setFallbackActivity(Activity activity) {
        this.fallbackActivity = new WeakReference<>(activity);
    }
}
