/*
 * A row showing a number and a text, inflated from a layout and given a width of 80% of the
 * screen. setData fills both fields and hides whichever one receives an empty string. Width and
 * Height are public for callers; Height is 45dp converted to pixels.
 */
package com.my;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class SetNum extends LinearLayout {
    public int Width;
    public int Height;
    int screenWidth;
    public Context context;
    LinearLayout root;
    TextView c_num,c_text;

    public SetNum(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.set_num, this, true);
        
        root = (LinearLayout)findViewById(R.id.root);
        c_num = (TextView)findViewById(R.id.c_num);
        c_text = (TextView)findViewById(R.id.c_text);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();  
        float density = dm.density;
        screenWidth = dm.widthPixels;
        // On a screen 1080 px wide this gives 864.
        screenWidth = (int)(screenWidth*0.8);  
        
        Width = screenWidth;
        Height = dip2px(45);
        
        root.setLayoutParams(new LayoutParams(Width,LayoutParams.WRAP_CONTENT));
	}
    
    public void setData(String num,String text){
		c_num.setText(num);
		
		// An empty number is hidden with INVISIBLE, so its slot still takes space; an empty text
		// uses GONE and frees its space. setData only ever hides these views; it never makes them
		// visible again.
		if(num.equals("")){
			c_num.setVisibility(View.INVISIBLE);
		}
    	
		c_text.setText(text);
		
		if(text.equals("")){
			c_text.setVisibility(View.GONE);
		}
    }
    
    public int dip2px(float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
	}
}
