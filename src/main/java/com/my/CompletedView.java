package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CompletedView extends View {
    public CompletedView(Context context) {
        super(context);
    }

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
