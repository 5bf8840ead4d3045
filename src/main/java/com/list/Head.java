package com.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-down head of MyScrollView. Its height is the pull distance, so its parent must be a
 * LinearLayout (Anim sets LinearLayout.LayoutParams).
 */
public class Head extends LinearLayout {

	public Context context;
	
	public int limit=60;
	
	TextView text;
	
	public Head(Context context) {
		super(context);
		this.context=context;
		init();
	}
	
	public Head(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		init();
	}
	
	public void init() {
		setGravity(Gravity.CENTER);
		text=new TextView(context);
		addView(text);
		setPullReady();
	}
	
	public void setHeadTop2(int top) {
		if(top<0) top=0;
		ViewGroup.LayoutParams params=getLayoutParams();
		if(params==null) return;
		params.height=top;
		setLayoutParams(params);
	}
	
	//下拉未过limit
	public void setPullDown() {
		text.setText("下拉刷新");
	}
	
	//下拉超过limit
	public void setPullUp() {
		text.setText("松开刷新");
	}
	
	//收起后复位
	public void setPullReady() {
		text.setText("下拉刷新");
	}
	
	public void FirstLoad() {
		text.setText("正在刷新");
	}
	
}
