package com.privirix.qcsdk.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public interface ViewProvider<V extends View> {
    V createView(Context context);

    /**
     * Defaults give no margins and a centered view with no offset.
     */
    default float getVerticalMargin() {
        return 0;
    }

    default float getHorizontalMargin() {
        return 0;
    }

    default int getGravity() {
        return Gravity.CENTER;
    }

    default int getOffsetX() {
        return 0;
    }

    default int getOffsetY() {
        return 0;
    }
}
