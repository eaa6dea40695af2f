/*
 * Stand-in for the EngageLab push SDK's entry point com.engagelab.privates.push.api.MTPushPrivatesApi,
 * which no registry here serves. There is no push server here: init gives the device a
 * registration id (made once, then kept in the app's preferences), and reports to the app's
 * receiver (a subclass of MTCommonReceiver declared in its manifest) that notifications are
 * allowed or not and that the service is connected, after which getRegistrationId answers.
 * deliver() is what the push server would send: a notification is shown (tapping or dismissing it
 * is reported too) and reported as arrived; a custom message is reported as it is.
 */
package com.engagelab.privates.push.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.engagelab.privates.common.component.MTCommonReceiver;

import java.io.Serializable;
import java.util.UUID;

public class MTPushPrivatesApi {
    private static final String PREFS = "mtpush_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String CHANNEL = "mtpush";

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_REGISTRATION_ID)) {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        send(context, event("onNotificationStatus").putExtra(MTCommonReceiver.EXTRA_STATE, manager.areNotificationsEnabled()));
        send(context, event("onConnectStatus").putExtra(MTCommonReceiver.EXTRA_STATE, true));
    }

    /** Empty before the first init. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    /** Delivers a NotificationMessage or a CustomMessage to this device, as the push server does. */
    public static void deliver(Context context, Serializable message) {
        if (message instanceof NotificationMessage) {
            show(context, (NotificationMessage) message);
            send(context, event("onNotificationArrived").putExtra(MTCommonReceiver.EXTRA_MESSAGE, message));
        } else if (message instanceof CustomMessage) {
            send(context, event("onCustomMessage").putExtra(MTCommonReceiver.EXTRA_MESSAGE, message));
        } else {
            throw new IllegalArgumentException("not a push message: " + message);
        }
    }

    private static void show(Context context, NotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        Notification notification = builder
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setAutoCancel(true)
                .setContentIntent(report(context, message, "onNotificationClicked"))
                .setDeleteIntent(report(context, message, "onNotificationDeleted"))
                .build();
        manager.notify(message.getNotificationId(), notification);
    }

    private static PendingIntent report(Context context, NotificationMessage message, String event) {
        Intent intent = event(event).setPackage(context.getPackageName()).putExtra(MTCommonReceiver.EXTRA_MESSAGE, message);
        int requestCode = message.getNotificationId() * 2 + ("onNotificationClicked".equals(event) ? 0 : 1);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent event(String name) {
        return new Intent(MTCommonReceiver.ACTION).putExtra(MTCommonReceiver.EXTRA_EVENT, name);
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
