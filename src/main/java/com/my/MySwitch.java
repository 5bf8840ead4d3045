/*
 * A labelled on/off switch built from a layout: a title, an optional remark and a track with a
 * sliding thumb. The XML constructor reads the android text and contentDescription attributes into
 * the title and the remark. The checked flag holds the state. The setChecked variants set it, swap
 * the track between on and off drawables, and slide the thumb with a fill-after animation so it
 * stays where it stopped. setListener hands taps on the track to the caller, who decides when to
 * call setChecked.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class MySwitch extends LinearLayout {
	public Context context;
	public TextView c_text;
	public View.OnClickListener listener;//交给外面出来
	RelativeLayout track;
	View thumb;
	 int track_width;//轨道宽度
	 int thumb_width;//滑块宽度
	 TextView c_remark;
	 /**
	  * Starts off. Only listener2 and setChecked(boolean,int) change it.
	  */
	 boolean checked=false;
	public MySwitch(Context context) {
		super(context);
		this.context=context;
	}
	public MySwitch(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context; 
		LayoutInflater.from(context).inflate(R.layout.my_switch, this,true);
		c_text=(TextView)findViewById(R.id.text);
		track=(RelativeLayout)findViewById(R.id.track);
		thumb=findViewById(R.id.thumb);
		c_remark=(TextView)findViewById(R.id.remark);
		String text=attr.getAttributeValue("http://schemas.android.com/apk/res/android","text");//标题
		c_text.setText(text);
		
		String contentDescription=attr.getAttributeValue("http://schemas.android.com/apk/res/android","contentDescription");//右边说明文字
		// Null is mapped to an empty string so one check covers both a missing and an empty
		// attribute. Either case hides the remark with GONE, so it takes no space.
		contentDescription=(contentDescription==null)?"":contentDescription;
		if(contentDescription.equals("")) {
			c_remark.setVisibility(View.GONE);
		}else {
			c_remark.setVisibility(View.VISIBLE);
			c_remark.setText(contentDescription);
		}
	}
	
	//对外提供可以设置监听器
	public void setListener(View.OnClickListener listener) {
		// The listener goes on the track, so only taps on the track reach it. The state is not
		// flipped here, so the caller must call setChecked itself.
		this.setClickable(true);
		track.setOnClickListener(listener);
	}
	
	View.OnClickListener listener2=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Widths are read at click time because getWidth is zero before layout. For example, a
			// 100px track and a 40px thumb give a 60px slide.
			track_width=track.getWidth();
			thumb_width=thumb.getWidth();
			int move=track_width-thumb_width;
			//原来是关闭
			if(checked==false) {
				track.setBackgroundResource(R.drawable.switch_track_on);
				// ABSOLUTE deltas are pixels measured from the thumb's laid-out position, so the
				// thumb's resting place in the layout is the off position.
				TranslateAnimation translateAnimation=new TranslateAnimation(
						 Animation.ABSOLUTE,0,//从x轴0点
						 Animation.ABSOLUTE,move,//到x轴最右端
						 Animation.ABSOLUTE,0,
						 Animation.ABSOLUTE,0
				);
				translateAnimation.setDuration(200);//动画移动速度
				translateAnimation.setFillAfter(true);//动画保持
				thumb.startAnimation(translateAnimation);
				checked=true;//结束状态改为开
				
			}else {
				track.setBackgroundResource(R.drawable.switch_track_off);

				TranslateAnimation translateAnimation=new TranslateAnimation(
						 Animation.ABSOLUTE,move,//从x轴最右端
						 Animation.ABSOLUTE,0,//到x轴0点
						 Animation.ABSOLUTE,0,
						 Animation.ABSOLUTE,0
				);
				translateAnimation.setDuration(200);//动画移动速度
				translateAnimation.setFillAfter(true);//动画保持
				thumb.startAnimation(translateAnimation);
				checked=false;//结束状态改为关

			}
		}
	};

	//输入内容
	public void setRemark(String remark) {
		c_remark.setVisibility(View.VISIBLE);
		c_remark.setText(remark);
	}
	
	//返回状态
	public boolean getChecked() {
		return checked;
	}
	/**
	 * Gives the state as text: "yes" when checked, "no" otherwise.
	 */
	public String getChecked2() {
		if(checked==false) {
			return "no";
		}else {
			return "yes";
		}
	}
	
	public void setChecked2(boolean b) {
		
		 // A zero duration makes the thumb jump to place without a visible slide.
		 setChecked(b,0);
	}
	public void setChecked(boolean b) {
		setChecked(b,200);
	}

	public int dip2px(float dipValue) {
	    float scale=context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 24dp at density
		// 1.33 is 31.92, plus 0.5 is 32.42, which becomes 32.
		return (int)(dipValue*scale+0.5f);//+0.5比较安全，舍5入4
	}
	
	public void setChecked(boolean b,int ms) {

		// The state is set before any visual change, so getChecked returns the new value even
		// while the animation is still running.
		checked=b;//状态改变
		track_width=track.getWidth();
		thumb_width=thumb.getWidth();
		//改变外观
		int xx=dip2px(24);
		if(b) {
			//设置为开
			track.setBackgroundResource(R.drawable.switch_track_on);

			// The animation always starts from the opposite end. Calling this with the current
			// value therefore replays the slide rather than leaving the thumb still.
			TranslateAnimation anima=new TranslateAnimation(
					 Animation.ABSOLUTE,0,//从x轴0
					 Animation.ABSOLUTE,xx,//到x轴24dp处
					 Animation.ABSOLUTE,0,
					 Animation.ABSOLUTE,0
			);
			anima.setDuration(ms);//移动速度
			anima.setFillAfter(true);//保持
			thumb.startAnimation(anima);
		}else {
			//设置为关
			track.setBackgroundResource(R.drawable.switch_track_off);

			TranslateAnimation anima=new TranslateAnimation(
					 Animation.ABSOLUTE,xx,//从x轴24dp处
					 Animation.ABSOLUTE,0,//到x轴0
					 Animation.ABSOLUTE,0,
					 Animation.ABSOLUTE,0
			);
			anima.setDuration(ms);//移动速度
			anima.setFillAfter(true);//保持
			thumb.startAnimation(anima);
		}
		
	}

}
