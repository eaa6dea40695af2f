/*
 * Fetches account details for a session and turns the result into the outcome of the flow that
 * started the task, chosen by initialType. execute sends a GET with bearer, device and channel
 * headers to three urls; UserInfoCallback then calls handleLoginResult on success or
 * handleUserInfoError on failure. Login flows finish activities and may show the real-name dialog
 * or start a guest play-time timer, while GuestBind and RealName report through callbacks 11 and
 * 10 and record log events.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.android.channel.util.QCTimer;
import com.privirix.qcsdk.AccountManager;
import com.privirix.qcsdk.ConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.ServerUrls;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameDialogActivity;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.plugin.PlayTimeTracker;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpRequest;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initialType, kept by BaseTask, selects the branch in both handler methods below.
 */
public class QueryUserInfoTask extends BaseTask {
    private static final String TAG = "TaskQueryUserInfo";

    @Override
    void execute(Object input) {
        super.execute(input);
        // Input other than a UserSession ends the task with only the loading dialog dismissed; no
        // host callback is sent.
        if (!(input instanceof UserSession)) {
            QCLog.e(TAG, "Run query_user_info task with unknown parameters");
            QCPlatformEx.getInstance().dismissLoadingDialog(getActivity());
            return;
        }

        final UserSession session = (UserSession) input;

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", session.getBearerToken());
        String deviceId = DeviceInfo.getInstance().getDevId();
        // Optional headers are added only when present: the device id when non-null, the channel
        // mark when non-empty.
        if (deviceId != null) {
            headers.put("X-Device-Id", deviceId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headers.put("X-Channel-Mark", channelMark);
        }

        HttpRequest httpRequest = new HttpRequest();
        // The list passed to request starts with the configured user-info url, then the same v3
        // path on the third and fourth base urls; a null body is passed for this GET.
        String[] fallbackUrls = { ServerUrls.userInfoUrl,
                ServerUrls.thirdBaseUrl + "/v3/account/userinfo",
                ServerUrls.fourthBaseUrl + "/v3/account/userinfo" };
        // input is kept in the callback so a timeout can call execute again with it.
        httpRequest.request(fallbackUrls, headers, null, HttpUtil.Method.GET,
                new UserInfoCallback(this, session, input));
    }

    /**
     * Reports a failed user-info fetch for the starting flow; exception is null for transport
     * errors and set for bad JSON, which picks the log message, the level and whether the stack or
     * the url is logged.
     */
    void handleUserInfoError(JSONException exception) {
        switch (initialType) {
        case CreateGuest:
        case RegisterAcct:
        case PwdLogin:
        case CodeLogin:
        case QuickLogin:
        case SilentLogin:
            // Login flows report callback 2 with status -2 at once, unlike the bind and real-name
            // cases, which wait for their dialog to close.
            QCPlatformEx.getInstance().callback(2, -2, "{}");
            long currentTimeError = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> loginLogMaps = new LinkedHashMap<>();
            if (exception != null) {
                loginLogMaps.put("message", "登录中获取userinfo失败");
                loginLogMaps.put("level", "error");
                loginLogMaps.put("stack", exception.getLocalizedMessage());
            } else {
                loginLogMaps.put("message", "登录中获取userinfo失败，网络异常");
                loginLogMaps.put("level", "warn");
                loginLogMaps.put("http_url", ServerUrls.userInfoUrl);
            }
            // timestamp is whole seconds and time is milliseconds from the same reading, e.g.
            // 12345678 ms gives timestamp 12345.
            loginLogMaps.put("timestamp", "" + currentTimeError / 1000);
            loginLogMaps.put("time", "" + currentTimeError);
            loginLogMaps.put("event", "login");
            // Login failures log event_status -2, while the bind and real-name failures below log
            // 0.
            loginLogMaps.put("event_status", "-2");
            QCPlatformEx.getInstance().addSlsLog(loginLogMaps);
            break;
        case GuestBind:
            // GuestBind shows the failure message; its close action finishes all activities on the
            // UI thread and then sends callback 11 with status 0 and empty JSON.
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_query_user_info_failed), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.finishAllActivities();
                                    QCPlatformEx.getInstance().callback(11, 0, "{}");
                                }
                            });
                        }
                    });
            // The log is recorded right away, before the user closes the dialog.
            long currentBindTimeError = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> bindLogMaps = new LinkedHashMap<>();
            if (exception != null) {
                bindLogMaps.put("message", "绑定账号成功，但重新获取userinfo失败");
                bindLogMaps.put("level", "error");
                bindLogMaps.put("stack", exception.getLocalizedMessage());
            } else {
                bindLogMaps.put("message", "绑定账号成功，但重新获取userinfo失败，网络异常");
                bindLogMaps.put("level", "warn");
                bindLogMaps.put("http_url", ServerUrls.userInfoUrl);
            }
            bindLogMaps.put("timestamp", "" + currentBindTimeError / 1000);
            bindLogMaps.put("time", "" + currentBindTimeError);
            bindLogMaps.put("event", "bindAccount");
            bindLogMaps.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(bindLogMaps);
            break;
        case RealName:
            // RealName mirrors GuestBind but sends callback 10 after the dialog closes.
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_query_user_info_failed), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.finishAllActivities();
                                    QCPlatformEx.getInstance().callback(10, 0, "{}");
                                }
                            });
                        }
                    });
            long currentRealNameTimeError = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> realNameLogMaps = new LinkedHashMap<>();
            if (exception != null) {
                realNameLogMaps.put("message", "实名认证成功，但重新获取userinfo失败");
                realNameLogMaps.put("level", "error");
                realNameLogMaps.put("stack", exception.getLocalizedMessage());
            } else {
                realNameLogMaps.put("message", "实名认证成功，但重新获取userinfo失败，网络异常");
                realNameLogMaps.put("level", "warn");
                realNameLogMaps.put("http_url", ServerUrls.userInfoUrl);
            }
            realNameLogMaps.put("timestamp", "" + currentRealNameTimeError / 1000);
            realNameLogMaps.put("time", "" + currentRealNameTimeError);
            realNameLogMaps.put("event", "realname");
            realNameLogMaps.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(realNameLogMaps);
            break;
        // Other task types neither call back nor log.
        default:
            break;
        }
    }

    /**
     * Completes the starting flow after the session is filled and copied into UserSession; type 2
     * is the guest value set by UserInfoCallback and 1 the account value.
     */
    void handleLoginResult(UserSession session) {
        // Any non-guest session clears the guest notification first.
        if (session.getType() != 2) {
            AccountManager.getInstance().removeGuestNotification(getActivity());
        }

        switch (initialType) {
        case CreateGuest:
        case RegisterAcct:
        case PwdLogin:
        case CodeLogin:
        case QuickLogin:
        case SilentLogin:
            // Guests report login only when startAddictionTimer started its timer; when saved play
            // time already reached the limit, the shared session keeps initialType as its login
            // type and no login result is sent.
            if (session.getType() == 2) {
                if (startAddictionTimer()) {
                    AccountManager.getInstance().handleLoginResult(0, UserSession.getInstance());
                }
                ActivityUtil.finishAllActivities();
            } else if (session.isBound() || session.getType() != 1) {
                ActivityUtil.finishAllActivities();
                UserSession.getInstance().setLoginType(TaskType.None);
                AccountManager.getInstance().handleLoginResult(0, UserSession.getInstance());
            } else {
                // Unbound accounts get the real-name dialog; the login result is sent now only
                // when the heart switch is 0, otherwise initialType is stored as the login type.
                ActivityUtil.finishAllActivities();
                if (LogConfigManager.getInstance().getHeartSwitch() == 0) {
                    AccountManager.getInstance().handleLoginResult(0, UserSession.getInstance());
                } else {
                    QCLog.d(TAG, "登录成功，但未实名，暂不开启心跳上报后台服务 ");
                    UserSession.getInstance().setLoginType(initialType);
                }
                // 显示实名认证对话框
                Activity activity = ActivityUtil.getCurrentActivity();
                // Uses the dispatcher's fallback activity when there is no live current activity;
                // isBackState false is passed to the dialog.
                if (activity == null || activity.isFinishing()) {
                    activity = TaskDispatcher.getInstance().getFallbackActivity();
                }
                Intent intent = new Intent(activity, RealNameDialogActivity.class);
                intent.putExtra("isBackState", false);

                ActivityUtil.startBaseActivity(activity, intent, 0);
            }
            break;
        case GuestBind:
            // GuestBind reports the session JSON through callback 11 with status 0, or status -2
            // with empty JSON when toJson returns null; both outcomes are logged as bindAccount.
            JSONObject jsonObject = session.toJson();
            if (jsonObject != null) {
                QCPlatformEx.getInstance().callback(11, 0, jsonObject.toString());
                long currentBindTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> bindLogMaps = new LinkedHashMap<>();
                bindLogMaps.put("message", "绑定账号成功");
                bindLogMaps.put("level", "info");
                bindLogMaps.put("timestamp", "" + currentBindTime / 1000);
                bindLogMaps.put("time", "" + currentBindTime);
                bindLogMaps.put("event", "bindAccount");
                bindLogMaps.put("event_status", "0");
                QCPlatformEx.getInstance().addSlsLog(bindLogMaps);
            } else {
                QCPlatformEx.getInstance().callback(11, -2, "{}");
                long currentBindTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                Map<String, String> bindLogMaps = new LinkedHashMap<>();
                bindLogMaps.put("message", "绑定账号失败，未获取到账号信息");
                bindLogMaps.put("level", "info");
                bindLogMaps.put("timestamp", "" + currentBindTime / 1000);
                bindLogMaps.put("time", "" + currentBindTime);
                bindLogMaps.put("event", "bindAccount");
                bindLogMaps.put("event_status", "-2");
                QCPlatformEx.getInstance().addSlsLog(bindLogMaps);
            }
            // After reporting, an unbound account with the heart switch on gets the real-name
            // dialog with isBackState true; otherwise a bind-success message finishes all
            // activities when closed.
            if (!UserSession.getInstance().isBound() && LogConfigManager.getInstance().getHeartSwitch() != 0) {
                Activity activity = ActivityUtil.getCurrentActivity();
                // Here only a null current activity falls back, and to the task's own activity.
                if (activity == null) {
                    activity = getActivity();
                }
                Intent intent = new Intent(activity, RealNameDialogActivity.class);
                intent.putExtra("isBackState", true);
                ActivityUtil.startBaseActivity(activity, intent, 0);
            } else {
                QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                        CtxUtil.getLocalizedString(R.string.qc_sdk_bind_acct_success), new Runnable() {
                            @Override
                            public void run() {
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityUtil.finishAllActivities();
                                    }
                                });
                            }
                        });
            }
            break;
        case RealName:
            // RealName sends callback 10 only after the success dialog is closed, but logs at
            // once.
            QCPlatformEx.getInstance().dialogToMessage(getActivity(),
                    CtxUtil.getLocalizedString(R.string.qc_sdk_real_name_bind_success), new Runnable() {
                        @Override
                        public void run() {
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.finishAllActivities();
                                    QCPlatformEx.getInstance().callback(10, 0, "{}");
                                }
                            });
                        }
                    });
            long currentRealNameTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> realNameLogMaps = new LinkedHashMap<>();
            realNameLogMaps.put("message", "实名认证成功，身份证已绑定");
            realNameLogMaps.put("level", "info");
            realNameLogMaps.put("timestamp", "" + currentRealNameTime / 1000);
            realNameLogMaps.put("time", "" + currentRealNameTime);
            realNameLogMaps.put("event", "realname");
            realNameLogMaps.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(realNameLogMaps);
        // RealName falls through into default, which only breaks.
        default:
            break;
        }
    }

    /**
     * Starts a repeating 30-second guest timer unless saved play time already meets the lower of
     * the global and remote guest thresholds, and returns whether the timer started. E.g.
     * thresholds 3600 and 1800 give limit 1800, so 1800 already played resets the tracker and
     * returns false.
     */
    private boolean startAddictionTimer() {
        long guestConfigLimit = ConfigManager.getGlobalConfig().getGuestThreshold();
        long guestRemoteLimit = ConfigManager.getInstance().getRemoteConfig().getGuestThreshold();
        long lowestGuestLimit = guestConfigLimit;

        // On a tie the remote value is taken, which equals the global one.
        if (guestConfigLimit >= guestRemoteLimit) {
            lowestGuestLimit = guestRemoteLimit;
        }
        if (PlayTimeTracker.getPlayDuration() >= lowestGuestLimit) {
            UserSession.getInstance().setLoginType(initialType);
            PlayTimeTracker.reset();
            return false;
        } else {
            // Adds 30 seconds of guest play time on every tick
            QCTimer.registerTimer("addiction", 30000L, true, new Runnable() {
                @Override
                public void run() {
                    QCLog.i(TAG, "execute: addGuestTime");
                    // Each tick first checks that the shared session is still a guest; any other
                    // type stops the timer.
                    if (UserSession.getInstance().getType() != 2) {
                        QCLog.d(TAG, "execute: not guest now2");
                        QCTimer.cancelTimer("addiction");
                        return;
                    }
                    // Thresholds are read again on every tick, so config changes apply to later
                    // ticks.
                    long guestConfig = ConfigManager.getGlobalConfig().getGuestThreshold();
                    long guestRemote = ConfigManager.getInstance().getRemoteConfig().getGuestThreshold();

                    if (guestConfig >= guestRemote) {
                        guestConfig = guestRemote;
                    }
                    // When addGuestTime reports true, the timer stops and the tracked time resets.
                    boolean hasExceeded = PlayTimeTracker.addGuestTime(30L, guestConfig);
                    if (hasExceeded) {
                        QCTimer.cancelTimer("addiction");
                        PlayTimeTracker.reset();
                    } else {
                        // 常规警告通知
                        long warnSeconds = ConfigManager.getGlobalConfig().getGuestAlertThreshold();
                        // A warning threshold of 0 or less disables the notice.
                        if (warnSeconds > 0) {
                            long playDuration = PlayTimeTracker.getPlayDuration();
                            // The window is one tick wide, so with 30-second steps it matches a
                            // single tick: with warnSeconds 600, durations 600 to 629 match and
                            // 630 does not.
                            if (playDuration >= warnSeconds && playDuration < warnSeconds + 30L) {
                                AccountManager.getInstance().showGuestNotification(getActivity());
                            }
                        }
                    }
                }
            });
            return true;
        }
    }
}
