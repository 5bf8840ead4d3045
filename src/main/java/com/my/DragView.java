/*
 * A container the user drags with one finger: each move shifts its translation by the offset from
 * the touch-down point.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class DragView extends LinearLayout {
    float moveX, moveY;

    public DragView(Context context) {
        super(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveX = event.getX();
                moveY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view after translation, so the down point
                // remains the valid reference and is never updated.
                setTranslationX(getTranslationX() + (event.getX() - moveX));
                setTranslationY(getTranslationY() + (event.getY() - moveY));
                break;
        }
        // Consuming every event keeps later move events coming to this view.
        return true;
    }
}
