/*
 * Menu row inflated from the home_menu layout, with a title from the android:title attribute and a
 * count label that setNum fills and forces visible; it is clickable but attaches no listener
 * itself.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class HomeMenu extends LinearLayout {

	public Context context;
	public TextView  title, num;

	public HomeMenu(Context context) {
		super(context);
		this.context = context;
	}

	public HomeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		factory.inflate(R.layout.home_menu, this, true);

		title = (TextView) findViewById(R.id.title);
		num = (TextView) findViewById(R.id.num);
		String namesp = "http://schemas.android.com/apk/res/android";
		String temp = attrs.getAttributeValue(namesp, "title");
		title.setText(temp);

		this.setClickable(true);
	}

	public void setTitle(String str) {
		title.setText(str);
	}

	/**
	 * Forces the count visible on each call, whatever the layout's starting visibility.
	 */
	public void setNum(String str) {
		num.setVisibility(View.VISIBLE);
		num.setText(str);
	}
}
