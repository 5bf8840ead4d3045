/*
 * NestedScrollView whose dragging can be switched off: after setScroll(false), move events are
 * never intercepted, so the view does not take over a drag from its children, while all other
 * events get the normal handling.
 */
package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class MyNestedScrollView extends NestedScrollView {


	boolean scroll=true;
	
	public void setScroll(boolean scroll){
		this.scroll=scroll;
		super.invalidate();
	}
		
	//是否能滑动
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) {  
	     if (ev.getAction() == MotionEvent.ACTION_MOVE) {  
	          if(scroll){
	        	  return super.onInterceptTouchEvent(ev);
	          } else {
	        	  
	        	  return false;
	          }
	     } else {  
	          return super.onInterceptTouchEvent(ev);  
	     }  
	  }  
	
	public MyNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyNestedScrollView(Context context) {
		super(context);
	}


}
