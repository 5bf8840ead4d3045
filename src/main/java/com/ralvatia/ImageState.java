/*
 * A RelativeLayout holding an icon and a caption that acts as a loading indicator: start() spins
 * the icon with the round_loading animation, stop() clears it, and the start flag records which of
 * the two ran last. Only the two-argument constructor inflates the layout, so icon and text are
 * null on instances built with the one-argument constructor.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class ImageState extends RelativeLayout {
    public boolean start;
    public Context context;
    public ImageView icon;
    public TextView text;

    public ImageState(Context context) {
        super(context);
        this.context = context;
    }

    public ImageState(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.msg_image_state, this, true);
        icon=(ImageView)findViewById(R.id.icon);
        text=(TextView)findViewById(R.id.text); 
    }
    
    public void start(){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator lin = new LinearInterpolator(); 
        // A linear interpolator keeps the animation's speed constant, replacing whatever
        // interpolator the animation resource declares.
        animation.setInterpolator(lin);
        icon.startAnimation(animation);
        animation.startNow();
        this.start=true;
    }
    public void stop(){
        // Clearing the animation returns the icon to its untransformed state.
        icon.clearAnimation();
        start=false;
    }
    public void setText(String  v){
        text.setText(v);
    }
}
