/*
 * Wraps the Unicorn customer-service SDK for the game SDK through one shared instance. init
 * configures UI options and an event factory. initUnicorn starts the SDK and registers the
 * unread-count listener. openServiceChat logs the request, pushes the player profile through
 * setUserInfo, builds a ConsultSource from remote config and the user session, and opens the chat
 * screen. appContext is set by init or initUnicorn and is read later by StaffRequestEventHandler
 * when it has to toast without a context. Unread-count changes go back to the game as callback
 * code 22 and are also queued as log entries.
 */
package com.privirix.qcsdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;
import com.qiyukf.unicorn.api.lifecycle.SessionLifeCycleOptions;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.plugin.ServiceImageLoader;
import com.privirix.qcsdk.util.GameConfig;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理客服相关逻辑
 */
class CustomerServiceManager {

    // 上下文
    private Context appContext;

    // 单利对象
    private final static CustomerServiceManager instance = new CustomerServiceManager();

    // 获取未读消息数量回调
    private UnreadCountChangeListener unreadCountListener = new UnreadCountChangeListener() {
        // Runs when the SDK reports a new unread total. For example, count 3 sends
        // {"category":1,"count":3} to the game with code 22 and status 0, then logs the same body.
        @Override
        public void onUnreadCountChange(int count) {
            try {
                JSONObject unreadBody = new JSONObject();
                unreadBody.put("category", 1);
                unreadBody.put("count", count);
                // 回调给游戏
                QCPlatformEx.getInstance().callback(22, 0, unreadBody.toString());

                // 日志统计
                long timeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
                // LinkedHashMap keeps the log fields in the order they are put.
                Map<String, String> sls = new LinkedHashMap<>();
                sls.put("message", unreadBody.toString());
                sls.put("level", "info");
                sls.put("timestamp", "" + (timeMillis / 1000));
                sls.put("time", "" + timeMillis);
                sls.put("event", "customerService");
                sls.put("event_status", "0");
                QCPlatformEx.getInstance().addSlsLog(sls);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Private so that getInstance's shared object is the only instance.
     */
    private CustomerServiceManager() {

    }

    static CustomerServiceManager getInstance() {
        return instance;
    }

    /**
     * 清理客服模块缓存
     */
    void clearCache() {
        Unicorn.clearCache();
    }

    /**
     * 客服插件初始化
     *
     * @param application Application
     * @param appKey      七鱼 APP key
     */
    public void init(Application application, String appKey) {
        // Kept so the staff-request handler can read string resources when the SDK passes it no
        // context.
        appContext = application.getApplicationContext();
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        UICustomization customization = new UICustomization();
        options.uiCustomization = customization;
        customization.hideKeyboardOnEnterConsult = true;
        customization.titleCenter = true;
        options.sdkEvents = new SDKEvents();
        // Event type 0 gets a new StaffRequestEventHandler each time; every other type gets null.
        options.sdkEvents.eventProcessFactory = new EventProcessFactory() {
            @Override
            public UnicornEventBase eventOf(int eventType) {
                switch (eventType) {
                    case 0:
                        return new StaffRequestEventHandler();
                    default:
                        return null;
                }
            }
        };
        // Every argument that takes a context receives the application context, so no activity is
        // held by the SDK configuration.
        Unicorn.config(application.getApplicationContext(), appKey, options,
                new ServiceImageLoader(application.getApplicationContext()));
    }

    /**
     * 配置用户信息
     *
     * @param activity 用于获取字符串资源
     */
    public void setUserInfo(Context activity) {
        UserSession userSession = UserSession.getInstance();
        // With login state 0 nothing is sent and nothing is logged.
        if (userSession.getLoginState() == 0) {
            return;
        }

        // Each profile row is a JSON object {key, label, value}; labels come from string resources
        // of the passed context, so it must have those resources.
        try {
            final YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = userSession.getUserId();

            JSONArray datas = new JSONArray();
            this.addInfoItem(datas, "gemeId", "GameID", GameConfig.getValue("kGameId"));
            this.addInfoItem(datas, "customId", activity.getString(R.string.qc_sdk_customer_service_id), userSession.getUserId());
            this.addInfoItem(datas, "AcctName", activity.getString(R.string.qc_sdk_user_center_current_acct), userSession.getOpenId());
            //这里选填游戏内所用角色名字
            if (!TextUtils.isEmpty(QCSdkToolkit.getGameRidName())) {
                this.addInfoItem(datas, "RidName", activity.getString(R.string.qc_sdk_game_rid_name), QCSdkToolkit.getGameRidName());
            }

            // Only session type 2 is reported as "YES"; every other type is "NO".
            this.addInfoItem(datas, "isGuest", activity.getString(R.string.qc_sdk_guest_account), userSession.getType() == 2 ? "YES" : "NO");
            this.addInfoItem(datas, "SDKVer", activity.getString(R.string.qc_sdk_version), QCSdkToolkit.getSDKVersion());
            this.addInfoItem(datas, "AppVer", activity.getString(R.string.qc_sdk_game_version), QCSdkToolkit.getBundleVersion());
            // This label is a literal string, not a resource.
            this.addInfoItem(datas, "Age", "年龄", "" + userSession.getAge());

            String authTypeName;
            // An unbound account is "no real name" whatever its age. A bound one is split at 18:
            // age 17 picks the under-18 string, age 18 picks the adult one.
            if (!userSession.isBound()) {
                authTypeName = activity.getString(R.string.qc_sdk_no_real_name);
            } else {
                if (18 > userSession.getAge()) {
                    authTypeName = activity.getString(R.string.qc_sdk_age_under_18);
                } else {
                    authTypeName = activity.getString(R.string.qc_sdk_age_has_18);
                }
            }

            this.addInfoItem(datas, "isAdult", activity.getString(R.string.qc_sdk_real_name_status), authTypeName);
            // The level row is left out when the level is empty.
            if (!TextUtils.isEmpty(userSession.getLevel())) {
                this.addInfoItem(datas, "userLv", activity.getString(R.string.qc_sdk_lever), userSession.getLevel());
            }
            // The whole array is sent as one JSON string.
            userInfo.data = datas.toString();

            // The SDK call is posted to the UI thread, so the log below may be queued before the
            // profile is applied.
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Unicorn.setUserInfo(userInfo);
                }
            });

            // 日志统计
            long timeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
            Map<String, String> sls = new LinkedHashMap<>();
            sls.put("message", datas.toString());
            sls.put("level", "info");
            sls.put("timestamp", "" + (timeMillis / 1000));
            sls.put("time", "" + timeMillis);
            sls.put("event", "七鱼setUserInfo");
            sls.put("event_status", "0");
            QCPlatformEx.getInstance().addSlsLog(sls);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 用于客服相关初始化
    void initUnicorn(Context context, String ysf_app_key) {
        // Replaces any context stored by init. The SDK is started before the listener is added.
        appContext = context.getApplicationContext();
        Unicorn.initSdk();
        Unicorn.addUnreadCountChangeListener(unreadCountListener, true);
    }

    // 打开客服窗口
    void openServiceChat(Context activity, String dataKey, String title, String categoryId) {
        // 打点
        long timeMillis = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        // Logged before anything else, so the attempt is recorded even if opening the chat fails.
        Map<String, String> sls = new LinkedHashMap<>();
        sls.put("message", dataKey);
        sls.put("level", "info");
        sls.put("timestamp", "" + (timeMillis / 1000));
        sls.put("time", "" + timeMillis);
        sls.put("event", "openServiceChat");
        sls.put("event_status", "0");
        QCPlatformEx.getInstance().addSlsLog(sls);

        // 初始化用户信息
        this.setUserInfo(activity);
        // The third argument is "GameID_" followed by the configured kGameId.
        ConsultSource source = new ConsultSource(categoryId, title, "GameID_" + GameConfig.getValue("kGameId"));
        source.robotFirst = ConfigManager.getInstance().getRemoteConfig().isRobotFirst();
        // 机器人ID
        long robotId = ConfigManager.getInstance().getRemoteConfig().getQiyuRobotId();
        // A negative robot id from remote config leaves the source's robotId untouched.
        if (robotId >= 0) {
            source.robotId = robotId;
        }
        int vipLevel = UserSession.getInstance().getVipLevel();
        // VIP level 0 still sets vipLevel to 0, but the group id below is only applied when
        // the level is above 0 and the group id is not -1.
        if (vipLevel >= 0) {
            source.vipLevel = vipLevel;
        }
        // 客服分组Id
        long groupId = ConfigManager.getInstance().getRemoteConfig().getQiyuGroupId();
        // Example: vipLevel 2 and groupId 15 route the chat to group 15, while vipLevel 2 with
        // groupId -1 sets no group.
        if (vipLevel > 0 && groupId != -1) {
            source.groupId = groupId;
        }
        SessionLifeCycleOptions session = new SessionLifeCycleOptions();
        // The staff handler calls requestStaff(true) when it intercepts an event; each new chat
        // first passes false.
        EventService.requestStaff(false);
        Unicorn.openServiceActivity(activity, dataKey, source);
    }

    // 获取新消息数量
    int getUnreadCount() {
        // Returns 0 before the SDK is initialized instead of querying it.
        if (Unicorn.isInit()) {
            return Unicorn.getUnreadCount();
        } else {
            return 0;
        }
    }

    /**
     * 客服清理时使用
     * 包括清除用户资料信息和清理消息等
     */
    void logout() {
        // Delegates the clearing of user data and messages to the SDK.
        Unicorn.logout();
    }

    // 客服配置键值对
    private void addInfoItem(JSONArray jArray, String key, String label, String value) throws JSONException {
        // Appends one row to the array that setUserInfo sends.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("label", label);
        jsonObject.put("value", value);
        jArray.put(jsonObject);
    }

    /**
     * Decides how a request for a human agent is handled. With no context it only toasts the
     * entry. With remote robotFirst on, an entry not yet marked robotFirst is marked and reported
     * as processed, and one already marked is passed back unprocessed. With robotFirst off, a
     * request that is not human-only is intercepted and requestStaff(true) is called. A human-only
     * request is passed back unprocessed.
     */
    private class StaffRequestEventHandler implements UnicornEventBase<RequestStaffEntry> {

        @Override
        public void onEvent(RequestStaffEntry eventEntry, Context context, EventCallback<RequestStaffEntry> processCallback) {
            if (context == null) {
                // Builds the text from appContext, so init or initUnicorn must have run before
                // this event arrives.
                QCPlatformEx.getInstance().toastMessageCenter(appContext.getString(R.string.qc_sdk_news_of_service) + eventEntry.toString());
            } else {
                if (ConfigManager.getInstance().getRemoteConfig().isRobotFirst()) {
                    // 是否转人工
                    boolean isChangeToHuman;
                    if (eventEntry.isRobotFirst()) {
                        isChangeToHuman = false;
                    } else {
                        // Setting the flag on the entry before reporting success hands the changed
                        // entry back through the callback.
                        eventEntry.setRobotFirst(true);
                        isChangeToHuman = true;
                    }

                    if (isChangeToHuman) {
                        processCallback.onProcessEventSuccess(eventEntry);
                        return;
                    }
                } else if (!eventEntry.isHumanOnly()) {
                    // Intercepts first, then asks for staff with true, the opposite of the false
                    // passed in openServiceChat.
                    processCallback.onInterceptEvent();
                    EventService.requestStaff(true);
                    return;
                }
                processCallback.onNotPorcessEvent();
            }
            return;
        }
    }
}
