/*
 * Labelled row inflated from item_name whose single text view takes its initial text from
 * android:text and can be reset with setText.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class ItemName extends LinearLayout {
	Context context;
	public ItemName(Context context) 
	{
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor inflates the layout and binds c_text, so setText needs a view built
	 * from XML.
	 */
	public ItemName(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater factory = LayoutInflater.from(context);
		factory.inflate(R.layout.item_name, this,true);
		this.context = context;
		String namespace = "http://schemas.android.com/apk/res/android";
		String c_name  = attrs.getAttributeValue(namespace, "text");
		c_text = (TextView) findViewById(R.id.c_text);
		c_text.setText(c_name);
	}

	TextView c_text;
	public void setText(String str){
		c_text.setText(str);
	}

	/**
	 * Same rounding dp conversion as the other views: 4dp at density 1.5 gives 6.5, truncated to
	 * 6.
	 */
	public int dip2px(float dpValue) 
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

}
