/*
 * One option of a Select row. It is an inflated layout with a label, a tick icon and a background,
 * plus a string value that the label does not show. setChecked changes the background drawable,
 * text colour and icon visibility together, so the visuals always match the checked flag, which
 * Select also reads directly.
 */
package com.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class SelectButton extends RelativeLayout{
	public Context context;
	TextView c_text;
	ImageView c_icon;
	RelativeLayout root;
	boolean checked = false;
	String value;	
	
	public SelectButton(Context context){
		super(context);
		this.context = context;
        LayoutInflater.from(context).inflate(R.layout.select_button, this, true);
        
        root = (RelativeLayout)findViewById(R.id.root);
        c_text = (TextView)findViewById(R.id.c_text);
        c_icon = (ImageView)findViewById(R.id.c_icon);
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public String getValue(){
		return value;
	}
	
	public void setText(String text){
		c_text.setText(text);
	}
	
	/**
	 * Returns the same flag that Select reads through the field.
	 */
	public boolean Checked(){
		return checked;
	}
	
	public void setChecked(boolean checked){
		this.checked = checked;
		if(checked){
			root.setBackgroundResource(R.drawable.select_bg_true);
			c_text.setTextColor(context.getResources().getColor(R.color.sky_blue));	
			c_icon.setVisibility(View.VISIBLE);
		}else{
			root.setBackgroundResource(R.drawable.select_bg_false);
			c_text.setTextColor(context.getResources().getColor(R.color.grey));	
			// INVISIBLE rather than GONE keeps the icon's space, so the label does not shift when
			// the button toggles.
			c_icon.setVisibility(View.INVISIBLE);
		}
	}
	
	public void click(){
		// Only ever checks the button; unchecking is left to setChecked(false), which Select.Clear
		// calls.
		if(checked) return;
		
		setChecked(true);	
	}
	
	public String getText(){
		return c_text.getText().toString();
	}
}
