/*
 * A category label that wraps a single TextView from the cate_view layout. setCheck swaps its
 * background between a selected and an unselected drawable. setBg, setColor and setText let
 * callers restyle it directly. Both constructors inflate the layout, so every method works however
 * the view was created.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class CateView extends RelativeLayout {
    Context context;
    TextView c_text;    LinearLayout root;

    public CateView(Context context) {
        super(context);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.cate_view, this, true);
		c_text = (TextView) findViewById(R.id.c_text);
	
    }

    public void setBg(int bg){
        c_text.setBackgroundResource(bg);
    }
    public String getText(){
        return c_text.getText().toString();
    }
    public void setColor(int color){
        c_text.setTextColor(color);
    }

    public CateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //把这个layout里面的所有的控件和这个类关联上
        LayoutInflater.from(context).inflate(R.layout.cate_view, this, true);
		c_text = (TextView) findViewById(R.id.c_text);
	
        // The initial text is the raw android:text value, or null when the attribute is missing.
        String text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        c_text.setText(text);
    }

    public void setCheck(boolean b){
        if(b)c_text.setBackgroundResource(R.drawable.cate_view_bg2);
        else c_text.setBackgroundResource(R.drawable.cate_view_bg);
    }

    public void setText(String text){
        c_text.setText(text);
    }

}
