package com.list;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates the shown part of UserScrollView's box from `from` to `to` pixels. The box is hidden by
 * a top padding of shown - hide_height, as in UserScrollView.setHeadTop.
 */
public class Anim2 extends Animation {
    private final int from;
    private final int delta;
    private int hide_height = 0;
    public LinearLayout box;

    public Anim2(LinearLayout box, int from, int to) {
        this.box = box;
        this.from = from;
        this.delta = to - from;
        setDuration(200);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void setHideHeight(int height) {
        hide_height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int y = (int) (from + delta * interpolatedTime);
        if (y < 0)
            y = 0;
        box.setPadding(box.getPaddingLeft(), y - hide_height, box.getPaddingRight(), box.getPaddingBottom());
    }
}
