/*
 * A badge that pairs a gender-specific background and icon with an optional label; setText chooses
 * the drawables and hides the label for empty or "0" text.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class GenderView extends LinearLayout {
    Context context;
    View c_body;
    TextView c_text;
    ImageView c_icon;

    public GenderView(Context context) {
        super(context);
        this.context = context;
    }

    public GenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gender_view, this, true);
        this.context = context;
        c_body = findViewById(R.id.c_body);
        c_text = (TextView) findViewById(R.id.c_text);
        c_icon = (ImageView) findViewById(R.id.c_icon);
    }

    public void setText(String gender, String str) {
        // An empty string or "0" sets the label to GONE, so it takes no space in the layout.
        if (!str.equals("") && !str.equals("0")) {
            c_text.setVisibility(VISIBLE);
            c_text.setText(str);
        } else {
            c_text.setVisibility(GONE);
        }
        // Only the exact string "girl" selects the girl drawables; any other value, including an
        // empty one, gets the boy drawables.
        if (gender.equals("girl")) {
            c_body.setBackgroundResource(R.drawable.gender_girl_bg);
            c_icon.setImageResource(R.drawable.gender_girl_icon);
        } else {
            c_body.setBackgroundResource(R.drawable.gender_boy_bg);
            c_icon.setImageResource(R.drawable.gender_boy_icon);
        }
    }

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, so 10dp at
        // density 2.75 gives 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
