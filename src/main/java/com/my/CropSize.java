/*
 * A selectable aspect-ratio option. The constructor inflates a box and a label, reads a ratio such
 * as "a:b" from the android:text attribute, and sizes the box to those proportions within 25dp;
 * only "4:3" starts checked. Callers change the highlight through setChecked and read the label
 * back with getText.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class CropSize extends LinearLayout {
    public Context context;
    public View c_size;
    public TextView c_text;

    public CropSize(Context context) {
        super(context);
        this.context = context;
    }

    public CropSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.crop_size, this, true);
        c_size = findViewById(R.id.c_size);
        c_text = (TextView) findViewById(R.id.c_text);
        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        c_text.setText(text);
        setClickable(true);
        // The label keeps the raw text, while the box falls back to 3:4 proportions when the text
        // has no colon.
        if (text.indexOf(":") == -1) text = "3:4";
        String[] str = text.split(":");
        int a = Integer.parseInt(str[0]);
        int b = Integer.parseInt(str[1]);
        int w = dip2px(25);
        int h;
        // The longer side of the ratio gets the full 25dp
        if (a > b) {
            // Integer division truncates: for 16:9 with 25dp equal to 50px, h = 50*9/16 = 28.
            h = w * b / a;
        } else {
            h = w;
            // For 3:4 at 50px: h = 50, w = 50*3/4 = 37.
            w = h * a / b;
        }
        setSize(c_size, w, h);
        if (text.equals("4:3")) {
            setChecked(true);
        } else {
            setChecked(false);
        }
    }

    public void setSize(View view, int w, int h) {
        // The cast requires c_size to sit inside a RelativeLayout in the inflated layout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        view.setLayoutParams(layoutParams);
    }

    public String getText() {
        return c_text.getText().toString();
    }

    public void setText(String str) {
        c_text.setText(str);
    }

    public void setChecked(boolean checked) {
        if (checked) {
            c_size.setBackgroundResource(R.color.sky_blue);
            c_text.setTextColor(context.getResources().getColor(R.color.sky_blue));
        } else {
            c_size.setBackgroundColor(context.getResources().getColor(R.color.dark));
            c_text.setTextColor(context.getResources().getColor(R.color.dark));
        }
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, so 25dp at
        // density 1.5 gives 38.
        return (int) (dpValue * scale + 0.5f);
    }
}
