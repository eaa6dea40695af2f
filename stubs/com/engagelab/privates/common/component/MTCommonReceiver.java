/*
 * Stand-in for the EngageLab push SDK's receiver base class
 * com.engagelab.privates.common.component.MTCommonReceiver, which no registry here serves. The app
 * declares a subclass in its manifest for ACTION; the push stand-in (MTPushPrivatesApi) broadcasts
 * each event to it with the callback's name in EXTRA_EVENT and the message or state beside it, and
 * onReceive turns that into the matching callback. The callbacks do nothing until overridden.
 */
package com.engagelab.privates.common.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.engagelab.privates.push.api.AliasMessage;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.MobileNumberMessage;
import com.engagelab.privates.push.api.NotificationMessage;
import com.engagelab.privates.push.api.PlatformTokenMessage;
import com.engagelab.privates.push.api.TagMessage;

public class MTCommonReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.engagelab.privates.push.EVENT";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_STATE = "state";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(EXTRA_EVENT);
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        boolean state = intent.getBooleanExtra(EXTRA_STATE, false);
        if ("onConnectStatus".equals(event)) {
            onConnectStatus(context, state);
        } else if ("onNotificationStatus".equals(event)) {
            onNotificationStatus(context, state);
        } else if ("onNotificationArrived".equals(event)) {
            onNotificationArrived(context, (NotificationMessage) message);
        } else if ("onNotificationClicked".equals(event)) {
            onNotificationClicked(context, (NotificationMessage) message);
        } else if ("onNotificationDeleted".equals(event)) {
            onNotificationDeleted(context, (NotificationMessage) message);
        } else if ("onCustomMessage".equals(event)) {
            onCustomMessage(context, (CustomMessage) message);
        } else if ("onTagMessage".equals(event)) {
            onTagMessage(context, (TagMessage) message);
        } else if ("onAliasMessage".equals(event)) {
            onAliasMessage(context, (AliasMessage) message);
        } else if ("onMobileNumber".equals(event)) {
            onMobileNumber(context, (MobileNumberMessage) message);
        } else if ("onPlatformToken".equals(event)) {
            onPlatformToken(context, (PlatformTokenMessage) message);
        }
    }

    public void onConnectStatus(Context context, boolean connected) {
    }

    public void onNotificationStatus(Context context, boolean enabled) {
    }

    public void onNotificationArrived(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotificationClicked(Context context, NotificationMessage notificationMessage) {
    }

    public void onNotificationDeleted(Context context, NotificationMessage notificationMessage) {
    }

    public void onCustomMessage(Context context, CustomMessage customMessage) {
    }

    public void onTagMessage(Context context, TagMessage tagMessage) {
    }

    public void onAliasMessage(Context context, AliasMessage aliasMessage) {
    }

    public void onMobileNumber(Context context, MobileNumberMessage mobileNumberMessage) {
    }

    public void onPlatformToken(Context context, PlatformTokenMessage platformTokenMessage) {
    }
}
