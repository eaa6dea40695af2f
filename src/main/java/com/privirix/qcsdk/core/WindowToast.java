/*
 * Implements ToastWindow by adding the view to a WindowManager directly. The setters only store
 * the view, gravity, margins and duration. show adds the view with those settings and schedules
 * hideTask on the shared main-thread handler. cancel removes the pending hide and the window, and
 * show calls it first, so a second show replaces the first and restarts the timer. setText and
 * show do nothing until a view has been set.
 */
package com.privirix.qcsdk.core;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Draws the toast's view in a window of the given type and removes it after the duration
 * (LENGTH_LONG 3.5 s, otherwise 2 s).
 */
abstract class WindowToast implements CustomToastWindow {
    /**
     * Static, on the main looper and shared by all instances; each instance removes only its own
     * hideTask.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private View view;
    private int duration = Toast.LENGTH_SHORT;
    /**
     * Becomes true only after addView succeeds, so cancel never removes a view that was not added.
     */
    private boolean showing;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    WindowToast(WindowManager windowManager, int type) {
        this.windowManager = windowManager;
        params.type = type;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        // Not focusable or touchable, so input passes to the window beneath, as it does with a
        // system toast.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.gravity = Gravity.CENTER;
        params.setTitle("Toast");
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        params.gravity = gravity;
        params.x = xOffset;
        params.y = yOffset;
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        params.horizontalMargin = horizontalMargin;
        params.verticalMargin = verticalMargin;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void setText(CharSequence text) {
        if (view == null) {
            return;
        }
        // Only a TextView with the id android.R.id.message is updated; any other view keeps its
        // text.
        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setText(text);
        }
    }

    @Override
    public void show() {
        if (view == null) {
            return;
        }
        cancel();
        try {
            windowManager.addView(view, params);
            showing = true;
            handler.postDelayed(hideTask, duration == Toast.LENGTH_LONG ? 3500 : 2000);
        } catch (Exception e) {
            // The window can be refused (no token or permission left); the toast is then dropped.
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(hideTask);
        if (showing) {
            showing = false;
            try {
                // Takes the view off at once rather than on a later pass, so a following show can
                // add the same view again.
                windowManager.removeViewImmediate(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
