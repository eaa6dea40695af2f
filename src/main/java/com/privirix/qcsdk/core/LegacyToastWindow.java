package com.privirix.qcsdk.core;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

/**
 * A toast drawn in a toast-type window of its own, for releases below Android 10 where the system
 * Toast is suppressed while the app's notifications are off.
 */
class LegacyToastWindow extends WindowToast {

    @SuppressWarnings("deprecation")
    LegacyToastWindow(Application application) {
        super((WindowManager) application.getSystemService(Context.WINDOW_SERVICE),
                WindowManager.LayoutParams.TYPE_TOAST);
    }
}
