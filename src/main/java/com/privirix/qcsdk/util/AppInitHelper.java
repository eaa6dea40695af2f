/*
 * Holds one shared instance whose init prepares LocalPrefs first and then GameConfig from the
 * given context.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

/**
 * 初始化需要应用 Context 的本地配置（本地存储、qcsdk.properties），重复调用无影响。
 */
public class AppInitHelper {
    private static final AppInitHelper instance = new AppInitHelper();

    private AppInitHelper() {
    }

    public static AppInitHelper getInstance() {
        return instance;
    }

    public void init(Context context) {
        LocalPrefs.getInstance().init(context);
        GameConfig.init(context);
    }
}
