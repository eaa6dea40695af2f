/*
 * Checks at SDK entry points that a live Activity was passed and that the kGameId from config
 * matches the app package. checkGameId loads GameConfig from the activity and reads the id, then
 * throws IllegalArgumentException naming either the calling QCPlatform method or the properties
 * file.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.text.TextUtils;

public class GameIdValidator {
    private static final String DEMO_PACKAGE = "com.privirix.qcsdkdemo";

    // 校验 activity 与游戏ID是否有效
    public static void checkGameId(final Activity activity, final String jsonParams, final String methodName) {
        GameConfig.init(activity);
        String gameId = GameConfig.getValue("kGameId");
        if (activity == null) {
            throw new IllegalArgumentException("The activity used in the " +
                    "QCPlatform." + methodName +
                    "(Activity activity, String jsonParams, QCSDKCallback cb) is not valid!");
        } else if (!isGameIdValid(activity.getApplication().getPackageName(), gameId)) {
            throw new IllegalArgumentException("The kGameId used in the qcsdk.properties is not valid!");
        }
    }

    public static boolean isDemoPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else if (packageName.contains(DEMO_PACKAGE)) {
            return true;
        }
        return false;
    }

    /**
     * An empty id always fails. A package containing the demo name must use exactly "1", and any
     * other package must use anything but "1". E.g. "com.privirix.qcsdkdemo" with "1" passes,
     * while "com.foo.game" with "1" fails.
     */
    private static boolean isGameIdValid(String packageName, String gameId) {
        boolean isValid = false;
        if (TextUtils.isEmpty(gameId)) {
            isValid = false;
        } else if (packageName.contains(DEMO_PACKAGE)) {
            isValid = TextUtils.equals("1", gameId);
        } else {
            isValid = !TextUtils.equals("1", gameId);
        }
        return isValid;
    }
}
