/*
 * Picks the overlay window type by release and leaves drawing and timing to WindowToast.
 */
package com.privirix.qcsdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * A toast drawn in an overlay window (needs the draw-over-other-apps permission).
 */
class OverlayToastWindow extends WindowToast {

    @SuppressWarnings("deprecation")
    OverlayToastWindow(Application application) {
        // From Android 8.0, apps may no longer use TYPE_PHONE for overlays, so
        // TYPE_APPLICATION_OVERLAY is used there; older releases still take TYPE_PHONE.
        super((WindowManager) application.getSystemService(Context.WINDOW_SERVICE),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE);
    }
}
