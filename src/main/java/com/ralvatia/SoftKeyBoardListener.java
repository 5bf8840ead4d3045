package com.ralvatia;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the visible height of an activity's window. A drop of more than 200 px is the soft
 * keyboard opening, a rise of more than 200 px is it closing; smaller changes (a candidate bar
 * appearing) are reported as keyBoardChange.
 */
public class SoftKeyBoardListener {
    private View rootView;
    private int visibleHeight = 0;
    private OnSoftKeyBoardChangeListener listener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);

        void keyBoardChange();
    }

    private SoftKeyBoardListener(Activity activity, OnSoftKeyBoardChangeListener l) {
        listener = l;
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int height = r.height();
                if (visibleHeight == 0) {
                    visibleHeight = height;
                    return;
                }
                if (visibleHeight == height) {
                    return;
                }
                int diff = visibleHeight - height;
                visibleHeight = height;
                if (diff > 200) {
                    listener.keyBoardShow(diff);
                } else if (diff < -200) {
                    listener.keyBoardHide(-diff);
                } else {
                    listener.keyBoardChange();
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener l) {
        new SoftKeyBoardListener(activity, l);
    }
}
