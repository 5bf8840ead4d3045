/*
 * An Animation that changes a view's layout height instead of transforming how it is drawn. Each
 * frame sets the height to from plus delta times the interpolated time, so going from 0 to 200
 * gives 100 at an interpolated time of 0.5. The view's layout params must be
 * LinearLayout.LayoutParams. initialize fixes the duration, fill-after and an
 * accelerate-decelerate curve.
 */
package com.ralvatia;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class Anim extends Animation {
    public String type = "listview";

    private final int from;
    private final int delta;
    public View view;

    public void setType(String type) {
        this.type = type;
    }

    public Anim(View view, int from, int to) {
        this.view = view;
        this.from = from;
        this.delta = to - from;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // initialize runs before the first frame, so these values replace any duration, fill or
        // interpolator set on this object earlier.
        this.setDuration(9);
        this.setFillAfter(true);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation transformation) {
        int new_height = (int) (from + this.delta * interpolatedTime);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        layoutParams.height = new_height;
        view.setLayoutParams(layoutParams);
    }

}
