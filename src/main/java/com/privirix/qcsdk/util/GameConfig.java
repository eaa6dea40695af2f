/*
 * Loads assets/qcsdk.properties once into a static Properties and serves trimmed values by key.
 * Both methods lock on the class, so a getValue that races init sees either nothing or the full
 * set.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * 游戏配置：读取 assets/qcsdk.properties（如 kGameId）。init 可重复调用，只加载一次。
 */
public class GameConfig {
    private static final String TAG = "GameConfig";
    private static final String FILE_NAME = "qcsdk.properties";
    private static Properties properties;

    public static synchronized void init(Context context) {
        if (properties != null || context == null) {
            return;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = context.getApplicationContext().getAssets().open(FILE_NAME);
            props.load(in);
            // Set only after load succeeds, so a missing or bad file leaves properties null and a
            // later init tries again.
            properties = props;
        } catch (Exception e) {
            QCLog.e(TAG, "load " + FILE_NAME + " failed: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * null when the file was not loaded or has no such key.
     */
    public static synchronized String getValue(String key) {
        if (properties == null) {
            return null;
        }
        String value = properties.getProperty(key);
        // Trailing spaces that Properties keeps are removed, e.g. the line "kGameId=1001  " gives
        // "1001".
        return value == null ? null : value.trim();
    }
}
