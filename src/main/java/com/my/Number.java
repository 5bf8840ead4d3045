/*
 * A number stepper with minus and plus views around a number in a text view. Each tap calls change
 * with -1 or +1. change parses the shown text, clamps it to 0..max, writes it back and notifies
 * the optional NumberListener. The value exists only as the TextView's text, so that text must
 * always hold an integer.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

//数字加减控件
public class Number extends LinearLayout {
	public Context context;
	View c_left;
	TextView c_center;
	View c_right;
	/**
	 * Upper bound, 10 by default. setMax does not re-clamp the value already shown.
	 */
	int max=10;
	public Number(Context context) {
		super(context);
		this.context=context;
	}
	public Number(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context; 
		LayoutInflater.from(context).inflate(R.layout.number, this,true);
		c_left=findViewById(R.id.c_left);
		c_center=(TextView)findViewById(R.id.c_center);
		c_right=findViewById(R.id.c_right);

		c_left.setOnClickListener(clickListener);
		this.setClickable(true);
		c_right.setOnClickListener(clickListener);
		this.setClickable(true);
		
	}
	
	//设置最大值
	public void setMax(int o) {
		max=o;
	}
	//取出当前值
	public int getValue() {
		// Throws NumberFormatException if the text is not an integer, for example if the layout's
		// initial text is empty.
		return Integer.parseInt(c_center.getText().toString());
		
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
	 		case R.id.c_left:
				change(-1);
	 			break;
	 		case R.id.c_right:
	 			change(1);
	 			break;
	 		}
		}

	};
	
	public NumberListener listener=null;
	public void setValue(int o) {
		// Sets the text directly, with no clamping and no listener call.
		c_center.setText(""+o);
	}
	public interface NumberListener{
		public void change(int value);
	}
	
	public void SetListListener(NumberListener o) {
		this.listener= o;
	}
	
	public void change(int input) {
		// For example, with max 10 and 10 shown, plus gives 11, clamped to 10. With 0 shown, minus
		// gives -1, clamped to 0. The listener is still called when the value did not change.
		int value=Integer.parseInt(c_center.getText().toString())+input;//当前值取出来
		if(value<=0) {
			value=0;
		}
		if(value>=max) {
			value=max;
		}
		c_center.setText(""+value);//重新设置数据
		
		if(listener!=null) {
			listener.change(getValue());
		}
	}
	

}
