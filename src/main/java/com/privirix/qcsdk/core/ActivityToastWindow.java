package com.privirix.qcsdk.core;

import android.app.Activity;
import android.view.WindowManager;

/**
 * A toast drawn in a window of the top activity.
 */
class ActivityToastWindow extends WindowToast {

    ActivityToastWindow(Activity activity) {
        super(activity.getWindowManager(), WindowManager.LayoutParams.TYPE_APPLICATION);
    }
}
