/*
 * A FlowLayout of Tag labels. show appends one Tag that has no text and no type, so its colour
 * falls back to grey.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;

import com.jalvinor.qingsu.R;

public class TagList extends FlowLayout {
    public Context context;

    public TagList(Context context, String color, String black) {
        super(context);
        this.context = context;
    }

    public TagList(Context context, AttributeSet attrs) {
        super(context, attrs,R.style.add_text);
        this.context = context;
    }

    public void show() {
        Tag t0= new Tag(context);
        addView(t0);

    }
}
