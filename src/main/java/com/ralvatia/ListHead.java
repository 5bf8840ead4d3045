/*
 * A list header that inflates list_head into itself and shows an icon that can spin as a loading
 * indicator. Start plays round_loading on the icon with a linear interpolator for a constant
 * speed, Stop clears it, and Close also hides the icon.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvinor.qingsu.R;

public class ListHead  extends RelativeLayout {
    public Context context;
    public ImageView icon;

    public ListHead(Context context) {
        super(context);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.list_head, this, true);
        this.icon=(ImageView) findViewById(R.id.icon);
    }

    /**
     * Inflates list_head and sets icon, as the one-argument constructor also does.
     */
    public ListHead(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.list_head, this, true);
        this.icon=(ImageView) findViewById(R.id.icon);
    }

    /**
     * The icon stays GONE after this; it is never made visible again here.
     */
    public void Close() {
        Stop();
        icon.setVisibility(View.GONE);
    }



    /**
     * Each call loads a fresh animation, replacing any already running on the icon.
     */
    public void Start() {
        Animation animation= AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        icon.startAnimation(animation);
        animation.startNow();
    }
    public void Stop() {
        Animation animation= AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        icon.clearAnimation();
    }
}
