package com.privirix.qcsdk;

import android.app.Activity;

import com.privirix.qcsdk.activity.NormalLoginDialogActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.UserSession;
import com.privirix.qcsdk.testing.Sdk;
import com.privirix.qcsdk.testing.SdkTestRunner;
import com.privirix.qcsdk.util.LocalPrefs;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Customer service (Qiyu stand-in): the chat, the user shown to staff, unread counts. */
@RunWith(SdkTestRunner.class)
public class CustomerServiceTest {

    @Test
    public void theChatOpensWithTheUserAndUnreadCountsReachTheGame() throws Exception {
        Sdk.server().gameConfig = Sdk.server().gameConfig.replace("}",
                ",\"qiyu_robotid\":77,\"qiyu_groupid\":88,\"qiyu_robotfirst\":false}");
        Sdk.Results results = new Sdk.Results();
        Activity game = Steps.init(results, "{\"guest_mode\":1}");
        String appLabel = game.getApplicationInfo().loadLabel(game.getPackageManager()).toString();

        // Before login the chat opens from the service link of the login screen (opened after
        // init), without a user.
        NormalLoginDialogActivity login = Steps.open(NormalLoginDialogActivity.class);
        login.findViewById(R.id.btmWidget).performClick();
        assertEquals(appLabel, Unicorn.getOpenedTitle());
        assertNull(Unicorn.getUserInfo());
        assertEquals(String.valueOf(login.getResources().getConfiguration().orientation),
                LocalPrefs.getInstance().getString("last_screen_status_save"));
        ConsultSource source = Unicorn.getOpenedSource();
        assertEquals("GameID_1001", source.custom);
        assertEquals(77, source.robotId);
        assertFalse(source.robotFirst);
        assertEquals(0, source.groupId);

        // A message from the service: the game hears the unread count (request 22).
        assertTrue(Unicorn.receiveMessage());
        assertEquals("0 {\"category\":1,\"count\":1}", results.await(22));
        assertEquals(1, QCPlatformEx.getInstance().getUnreadCount());

        // After a guest login the chat shows the user to the staff; opening it reads the message.
        login.findViewById(R.id.layout_check_box_protocol).performClick();
        login.findViewById(R.id.btn_guest_login).performClick();
        assertTrue(results.await(2).startsWith("0 "));
        UserSession session = UserSession.getInstance();
        session.setVipLevel(3);
        QCPlatformEx.getInstance().openServiceChat(game);
        Sdk.await("user info", () -> Unicorn.getUserInfo() != null);
        assertEquals(session.getUserId(), Unicorn.getUserInfo().userId);
        Map<String, String> shown = new HashMap<>();
        JSONArray items = new JSONArray(Unicorn.getUserInfo().data);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            shown.put(item.getString("key"), item.getString("value"));
        }
        assertEquals("1001", shown.get("gemeId"));
        assertEquals(session.getOpenId(), shown.get("AcctName"));
        assertEquals("YES", shown.get("isGuest"));
        assertEquals(game.getString(R.string.qc_sdk_no_real_name), shown.get("isAdult"));
        // A VIP level above 0 routes the chat to the configured staff group.
        assertEquals(3, Unicorn.getOpenedSource().vipLevel);
        assertEquals(88, Unicorn.getOpenedSource().groupId);
        assertEquals("0 {\"category\":1,\"count\":0}", results.last(22));
        assertEquals(0, QCPlatformEx.getInstance().getUnreadCount());

        // Logging out drops the user from the chat.
        QCPlatform.getInstance().logout();
        results.await(3);
        assertNull(Unicorn.getUserInfo());
    }

    @Test
    public void staffRequestsFollowTheRobotFirstSetting() throws Exception {
        // The Qiyu SDK asks the factory given to Unicorn.config for the handler of event type 0.
        Field field = Unicorn.class.getDeclaredField("options");
        field.setAccessible(true);
        YSFOptions options = (YSFOptions) field.get(null);
        assertNull(options.sdkEvents.eventProcessFactory.eventOf(1));
        @SuppressWarnings("unchecked")
        UnicornEventBase<RequestStaffEntry> handler = options.sdkEvents.eventProcessFactory.eventOf(0);
        Activity context = Sdk.gameActivity();
        ConfigManager.RemoteConfig config = ConfigManager.getInstance().getRemoteConfig();

        // Robot first: the first request is let through marked robot-first; a second is left to
        // the SDK.
        config.setRobotFirst(true);
        RequestStaffEntry entry = new RequestStaffEntry(false, false);
        assertEquals("[processed]", handle(handler, entry, context));
        assertTrue(entry.isRobotFirst());
        assertEquals("[not processed]", handle(handler, entry, context));

        // Human staff directly: a request that allows a robot is stopped and asked again for a
        // human; a human-only one is left to the SDK.
        config.setRobotFirst(false);
        assertEquals("[intercepted]", handle(handler, new RequestStaffEntry(false, false), context));
        assertEquals(Boolean.TRUE, EventService.getLastStaffRequest());
        assertEquals("[not processed]", handle(handler, new RequestStaffEntry(true, false), context));

        // Without a context the request is only shown as a toast.
        assertEquals("[]", handle(handler, new RequestStaffEntry(false, false), null));
    }

    private static String handle(UnicornEventBase<RequestStaffEntry> handler, RequestStaffEntry entry, Activity context) {
        List<String> outcome = new ArrayList<>();
        handler.onEvent(entry, context, new EventCallback<RequestStaffEntry>() {
            @Override
            public void onProcessEventSuccess(RequestStaffEntry e) {
                outcome.add("processed");
            }

            @Override
            public void onInterceptEvent() {
                outcome.add("intercepted");
            }

            @Override
            public void onNotPorcessEvent() {
                outcome.add("not processed");
            }
        });
        return outcome.toString();
    }
}
