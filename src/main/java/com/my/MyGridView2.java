/*
 * Grid that asks for an AT_MOST height of Integer.MAX_VALUE >> 2 whatever its parent offers, so it
 * measures to the full height of all its rows rather than a scrolling window.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MyGridView2 extends GridView{
    public MyGridView2(@NonNull Context context) {
        super(context);
    }

    public MyGridView2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
//重写MeasureSpec
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,
                MeasureSpec.AT_MOST);
        // The shift keeps the size within MeasureSpec's size bits, since the top two bits of the
        // spec hold the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
