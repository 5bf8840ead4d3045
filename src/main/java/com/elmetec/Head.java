/*
 * A header layout that shows a loading image and animates it while loading runs. Only the
 * constructor that takes an AttributeSet inflates letter_head and finds icon; with the
 * single-argument constructor icon stays null, and showHead and hideHead cannot work. showHead
 * sets the loading drawable and starts round_loading, and hideHead only clears the animation, so
 * the image stays visible.
 */
package com.elmetec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvinor.qingsu.R;

public class Head extends RelativeLayout{
	public Context context;
	
	public ImageView icon;
	public int img_loading=R.drawable.loading;  
	
	public int height=60;
	
	
	public Head(Context context) {
		 super(context);
		 this.context = context;
	}
	 
	public Head(Context context,AttributeSet attrs) {
		 super(context,attrs);
		 this.context = context;
		 
		 LayoutInflater inflater = LayoutInflater.from(context);
		 inflater.inflate(R.layout.letter_head, this,true);
		
		 icon = (ImageView) findViewById(R.id.head_icon);
	}
	 
	public void  showHead() {
		
			icon.setImageResource(img_loading);
			  
			Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
			LinearInterpolator lin=new LinearInterpolator();
			// A linear interpolator keeps the animation at a constant rate instead of easing in
			// and out.
			myAnim.setInterpolator(lin); 
			icon.startAnimation(myAnim);  
			// startNow starts the animation's clock at once instead of waiting for the next frame.
			myAnim.startNow();
			
			
	}
	
	public void hideHead() {
		// Stops the animation but leaves the loading drawable on the icon.
		icon.clearAnimation();
	}
	 

}
