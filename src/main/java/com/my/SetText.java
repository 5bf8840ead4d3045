/*
 * Shows one line of styled text at full screen width. setData takes the text, a colour string for
 * Color.parseColor and a size string parsed as a float, hides the view when the text is empty, and
 * sets the text's gravity. Width and Height (45dp in pixels) are public for callers.
 */
package com.my;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class SetText extends LinearLayout {
    public int Width;
    public int Height;
    int screenWidth;
    public Context context;
    LinearLayout root;
    TextView c_text;

    public SetText(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.set_text, this, true);
        
        root = (LinearLayout)findViewById(R.id.root);
        c_text = (TextView)findViewById(R.id.c_text);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();  
        float density = dm.density;
        screenWidth = dm.widthPixels;
        // A factor of 1 keeps the full screen width.
        screenWidth = screenWidth*1;  
        
        Width = screenWidth;
        Height = dip2px(45);
        
        root.setLayoutParams(new LayoutParams(Width,LayoutParams.WRAP_CONTENT));
	}
    
    public void setData(String text,String size,String color){    	
		c_text.setText(text);
		
		if(text.equals("")){
			c_text.setVisibility(View.GONE);
		}
		
        // Both strings must be well-formed even when the text is empty: parseColor throws
        // IllegalArgumentException for an unrecognised colour, and parseFloat throws
        // NumberFormatException for a non-number.
        int intColor = Color.parseColor(color);
        c_text.setTextColor(intColor);
        
        float fsize = Float.parseFloat(size);
		c_text.setTextSize(fsize);
		
		c_text.setGravity(4);
    }
    
    public int dip2px(float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
	}
}
