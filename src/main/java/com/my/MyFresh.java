/*
 * Refresh layout that hands horizontal drags to its children: each gesture's down point is
 * recorded, and once a move is both wider than the touch slop and more horizontal than vertical,
 * interception is refused for the rest of that gesture. Every other event goes to
 * SwipeRefreshLayout's own interception logic.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉刷新布局，横向滑动时不拦截事件，交给内部的 viewpager
 */
public class MyFresh extends SwipeRefreshLayout {
    private float startY;
    private float startX;
    /**
     * 表示 item开始滑动的最小距离
     */
    private final int mTouchSlop;

    /**
     * 判断内部 viewpager 是否已经拦截，是的话swipeRefreshLayout 禁止拦截
     */
    private boolean mIsVpDragger;


    public MyFresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop comes from the system configuration, already scaled to screen density.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                startX = event.getX();
                // Cleared on each new gesture so an earlier horizontal drag does not block the
                // next vertical pull.
                mIsVpDragger = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a gesture is judged horizontal, later moves return false without reaching
                // super, even if they turn vertical.
                if (mIsVpDragger) {
                    return false;
                }
                float endY = event.getY();
                float endX = event.getX();
                float disX = Math.abs(endX - startX);
                float disY = Math.abs(endY - startY);

                /**
                 * 当左右滑动的距离大于最小滑动限度时就分发给 viewpager
                 */
                if (disX > mTouchSlop && disX > disY) {
                    // With a slop of 8, moving 20 across and 5 down sets this flag; moving 6
                    // across falls through to super.
                    mIsVpDragger = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsVpDragger = false;
                break;
        }
        // Down, up, cancel and moves not yet judged horizontal all still let the base class
        // decide.
        return super.onInterceptTouchEvent(event);

    }
}
