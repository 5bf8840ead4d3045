/*
 * Achievement row inflated from my_achv, showing a title from android:title and content from
 * android:contentDescription, plus a tip line controlled through setTip.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class MyAchv extends LinearLayout {

	public Context context;
	public TextView title, content,tip;

	public MyAchv(Context context) {
		super(context);
		this.context = context;
	}

	public MyAchv(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		factory.inflate(R.layout.my_achv, this, true);

		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		tip = (TextView) findViewById(R.id.tip);
		String namesp = "http://schemas.android.com/apk/res/android";
		String temp = attrs.getAttributeValue(namesp, "title");
		// The content text reuses the contentDescription attribute, so the same string also serves
		// as the view's accessibility description.
		String desc = attrs.getAttributeValue(namesp, "contentDescription");
		title.setText(temp);
		content.setText(desc);
		this.setClickable(true);
	}

	public void setTitle(String str) {
		title.setText(str);
	}

	public void setContent(String str) {
		content.setText(str);
	}
	
	/**
	 * An empty string hides the tip but keeps its space, any other value shows it, and a null
	 * argument throws.
	 */
	public void setTip(String str) {
		if(str.equals("")){
			tip.setVisibility(View.INVISIBLE);
		}
		else{
			tip.setVisibility(View.VISIBLE);
			tip.setText(str);
		}
	}

}
