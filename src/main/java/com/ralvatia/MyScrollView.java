/*
 * Nested scroll container that can be locked so it neither intercepts nor starts touch gestures,
 * leaving them to its children. `Lock()` and `Unlock()` flip both the flag and the view's enabled
 * state. An instance inflated from layout XML starts locked. The scroll-listener callbacks do
 * nothing.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

import androidx.core.widget.NestedScrollView;

public class MyScrollView extends NestedScrollView implements AbsListView.OnScrollListener {
	public Context context;
    boolean enable=true;


	public MyScrollView(Context context) {
		super(context);
		this.context=context;

	}
	
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		// Only the layout-inflation constructor locks at creation; the code-only constructor
		// leaves the view scrollable.
		Lock();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Refusing ACTION_DOWN is what blocks scrolling, since a view that declines the down event
	    // gets no further events of that gesture. MOVE and other actions always pass through.
	    switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            return super.onTouchEvent(ev);
        case MotionEvent.ACTION_DOWN:{
		        if(enable){
	        		return super.onTouchEvent(ev);
		        }else{
		        	return false;
		        }
	    	}
	    }
		return super.onTouchEvent(ev);
	}
	
	@Override
	  public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // While locked, touches are never intercepted, so children keep the whole gesture.
	    if(enable){
    		return super.onInterceptTouchEvent(ev);
        }else{
        	return false;
        }
	  }

    public void Lock(){
    	enable=false;
        setEnabled(false);
    }
    
    public void Unlock(){
    	enable=true;
        setEnabled(true);
    }
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

	}
     
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

 	 
}
