package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off with setScroll.
 */
public class MyViewPager extends ViewPager {

	boolean scroll=true;
	
	public void setScroll(boolean scroll){
		this.scroll=scroll;
	}
	
	//是否能滑动
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(scroll) return super.onInterceptTouchEvent(ev);
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(scroll) return super.onTouchEvent(ev);
		return false;
	}
	
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
