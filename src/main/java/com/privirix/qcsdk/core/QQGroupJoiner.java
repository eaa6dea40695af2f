/*
 * Logs a join-group event, then asks the system to open an external app through a fixed URI with
 * the group key appended as is. It returns whether the activity could be started.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class QQGroupJoiner {
    private static final QQGroupJoiner instance = new QQGroupJoiner();

    private static boolean newTaskFlag = false;

    private QQGroupJoiner() {
    }

    public static boolean joinQQGroup(Activity activity, String groupKey) {
        long currentTime = QCPlatformEx.getInstance().getCalendar().getTimeInMillis();
        Map<String, Object> logData = new LinkedHashMap();
        logData.put("message", "一键加QQ群");
        logData.put("level", "debug");
        logData.put("timestamp", String.valueOf(currentTime / 1000L));
        logData.put("time", String.valueOf(currentTime));
        logData.put("event", "joinQQGroup");
        logData.put("group_key", groupKey);
        // The log entry is written before the launch attempt, so failed launches are logged too.
        QCPlatformEx.getInstance().addSlsLog(logData);

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + groupKey));

        if (newTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            // When no app handles the scheme, startActivity throws ActivityNotFoundException; the
            // user then sees the not-installed message and the method returns false.
            activity.startActivity(intent);
        } catch (Exception e) {
            QCPlatformEx.getInstance().dialogToMessage(activity, CtxUtil.getLocalizedString(R.string.qc_sdk_qq_not_install));
            return false;
        }
        return true;
    }
}
