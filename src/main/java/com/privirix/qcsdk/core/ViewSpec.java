/*
 * Holds a layout resource id and its placement values (gravity, offsets and margins) for a
 * ViewProvider. createView inflates a new view on each call, and the getters return the values
 * fixed at construction. The two-argument constructor sets both offsets to 0.
 */
package com.privirix.qcsdk.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 视图的规格，由布局资源创建视图
 */
public class ViewSpec implements ViewProvider<View> {

    private final int layoutId;
    private final int gravity;
    private final int offsetX;
    private final int offsetY;
    private final float horizontalMargin;
    private final float verticalMargin;

    public ViewSpec(int layoutId, int gravity) {
        this(layoutId, gravity, 0, 0);
    }

    /**
     * Both margins default to 0.
     */
    public ViewSpec(int layoutId, int gravity, int offsetX, int offsetY) {
        this(layoutId, gravity, offsetX, offsetY, 0f, 0f);
    }

    public ViewSpec(int layoutId, int gravity, int offsetX, int offsetY, float horizontalMargin, float verticalMargin) {
        this.layoutId = layoutId;
        this.gravity = gravity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public View createView(Context context) {
        // Inflating with a null parent returns the layout's root view unattached, and the layout
        // parameters declared on that root are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public int getGravity() {
        return gravity;
    }

    @Override
    public float getHorizontalMargin() {
        return horizontalMargin;
    }

    @Override
    public float getVerticalMargin() {
        return verticalMargin;
    }
}
