/*
 * An ImageView used as a loading spinner. startLoading makes it visible and spins it endlessly;
 * stopLoading clears the animation and hides it.
 */
package com.privirix.qcsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * 加载中的转圈图片：startLoading 显示并旋转，stopLoading 停止并隐藏。
 */
public class LoadingImageView extends ImageView {

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        setVisibility(View.VISIBLE);
        // The pivot is the view's own centre (0.5, 0.5), so the image spins in place.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // One turn takes 1000 ms and repeats without end at constant speed. Calling startLoading
        // again replaces the running animation with a fresh one.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopLoading() {
        // Clearing the animation first stops the endless rotation, which would otherwise stay
        // attached to the hidden view.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
