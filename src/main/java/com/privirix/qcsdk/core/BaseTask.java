/*
 * The base type for SDK tasks. Each task holds a weakly referenced activity and an initial and a
 * fallback TaskType, and TaskDispatcher sets all three before it calls execute. Here execute does
 * nothing; subclasses override it.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class BaseTask {

    private WeakReference<Activity> activityRef;
    TaskType initialType;
    TaskType fallbackType;

    /**
     * Starts with an empty reference rather than null, so getActivity can call get() without a
     * null check.
     */
    public BaseTask() {
        activityRef = new WeakReference<>(null);
        this.initialType = TaskType.None;
        this.fallbackType = TaskType.Default;
    }

    public enum TaskType {
        None,
        Default,
        SilentLogin,
        CreateGuest,
        GuestBind,
        RefreshToken,
        QuickLogin,
        CodeLogin,
        PwdLogin,
        RealName,
        ChangePassword, // 修改密码
        QueryUserInfo,
        QueryAcctExist,
        RegisterAcct,
        FetchSdkConfig,
        GetQQGroup,
        ReportDeviceActivation,
        PreOrderWechat,
        PreOrderAlipay,
        SendSMS,
        Max
    }

    /**
     * A collected or finishing task activity is replaced by TaskDispatcher.getActivity, which may
     * itself return null.
     */
    protected Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            activity = TaskDispatcher.getInstance().getActivity();
        }
        return activity;
    }

    void execute(Object data) {

    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
}
