/*
 * Layout that slides itself down by animating its own top margin from 0 to 600 px over 300 ms.
 * `beginScroll()` starts a `Scroller` and invalidates. Each `computeScroll()` frame then copies
 * the scroller's current X value into the top margin until the animation ends.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class MyViewGroup extends RelativeLayout {
    private boolean s1=true;
    Scroller mScroller=null;

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller=new Scroller(context);
	}
	
	@Override
    public void computeScroll() {
		 //判断Scroller是否执行完毕：  
        if (mScroller.computeScrollOffset()) {  
            //通过mScroller.getCurrX()获取当前的位置  
            int y = mScroller.getCurrX();  
            // The cast requires a `LinearLayout` parent; any other parent type throws
            // `ClassCastException`.
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) getLayoutParams();
            params.topMargin=y;
            setLayoutParams(params);
            Log.e("--","scroll:"+mScroller.getCurrX());
            // Schedules the next frame, so `computeScroll` runs again until
            // `computeScrollOffset()` returns false.
            postInvalidate();
        } 
    }
	

	
	public void beginScroll(){
    	// X goes from 0 to 600 in 300 ms and is reused as a vertical margin, not a scroll
    	// position.
    	mScroller.startScroll(0, 0, 600, 0, 300);
    	invalidate();
    }

	
}
