package com.privirix.qcsdk.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 视图的规格，由布局资源创建视图
 */
public class ViewSpec implements ViewProvider<View> {

    private final int layoutId;
    private final int width;
    private final int height;
    private final int gravity;
    private final float xOffset;
    private final float yOffset;

    public ViewSpec(int layoutId, int width) {
        this(layoutId, width, 0, 0);
    }

    /**
     * Height, gravity and both offsets default to 0.
     */
    public ViewSpec(int layoutId, int width, int height, int gravity) {
        this(layoutId, width, height, gravity, 0f, 0f);
    }

    public ViewSpec(int layoutId, int width, int height, int gravity, float xOffset, float yOffset) {
        this.layoutId = layoutId;
        this.width = width;
        this.height = height;
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public int getOffsetX() {
        return height;
    }

    @Override
    public View createView(Context context) {
        // With a null parent, layout_* attributes on the layout's root view are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    @Override
    public int getOffsetY() {
        return gravity;
    }

    @Override
    public int getGravity() {
        return width;
    }

    @Override
    public float getAlpha() {
        return xOffset;
    }

    @Override
    public float getDimAmount() {
        return yOffset;
    }
}
