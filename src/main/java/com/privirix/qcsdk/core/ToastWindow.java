package com.privirix.qcsdk.core;

import android.view.View;

/**
 * The calls of android.widget.Toast that the dispatcher makes, so that a toast can also be drawn
 * in a window of its own.
 */
public interface ToastWindow {
    void setView(View view);

    void setGravity(int gravity, int xOffset, int yOffset);

    void setMargin(float horizontalMargin, float verticalMargin);

    void setDuration(int duration);

    void setText(CharSequence text);

    void show();

    void cancel();
}
