/*
 * Forwards each ToastWindow call unchanged to one android.widget.Toast created up front, so the
 * same instance can be changed and shown again.
 */
package com.privirix.qcsdk.core;

import android.app.Application;
import android.view.View;
import android.widget.Toast;

/**
 * 系统 Toast。
 */
class SystemToastWindow implements ToastWindow {
    /**
     * Package-visible so that Api25ToastWindow can reach the Toast's internals right after
     * construction.
     */
    final Toast toast;

    SystemToastWindow(Application application) {
        // Empty text and short duration are only starting values; setText and setDuration replace
        // them.
        toast = Toast.makeText(application, "", Toast.LENGTH_SHORT);
    }

    @Override
    public void setView(View view) {
        toast.setView(view);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void setMargin(float horizontalMargin, float verticalMargin) {
        toast.setMargin(horizontalMargin, verticalMargin);
    }

    @Override
    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    @Override
    public void setText(CharSequence text) {
        toast.setText(text);
    }

    @Override
    public void show() {
        toast.show();
    }

    @Override
    public void cancel() {
        toast.cancel();
    }
}
