/*
 * A chip showing a nickname, with a delete control and a uid string kept for the caller. The code
 * constructors inflate nick_view and find both the text and the delete view. The XML constructor
 * inflates cate_view and looks up only the text, so c_del stays null there. setCheck and setBg
 * change the text's background, for example to mark selection.
 */
package com.my;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class NickView extends LinearLayout {

	Context context;
	TextView c_text;
	LinearLayout root;
	View c_del;
	public String uid;
	public NickView(Context context) {
		super(context);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.nick_view, this,true);
		c_text=(TextView)findViewById(R.id.c_text);
		c_del=findViewById(R.id.c_del);

	}
	/**
	 * Fills the chip in one step: the uid is stored and the nick is shown.
	 */
	public NickView(Context context,String uid,String nick) {
		super(context);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.nick_view, this,true);
		c_text=(TextView)findViewById(R.id.c_text);
		c_del=findViewById(R.id.c_del);
		this.uid=uid;
		c_text.setText(nick);
	}
	public void setClick(View.OnClickListener click) {
		// The click goes on the delete view only. A shared listener can read getUID from the chip
		// it belongs to, to tell which chip was tapped.
		c_del.setOnClickListener(click);
	}
	public void setBg(int cation) {
		c_text.setBackgroundResource(cation);
	}
	public String getText() {
		// Reads the text back from the view, so it reflects the last setText or constructor value.
		return c_text.getText().toString();
	}
	public void setUID(String uid) {
		this.uid=uid;
	}
	public String getUID() {
		return this.uid;
	}
	public void setColor(int col) {
		c_text.setTextColor(col);
	}
	public NickView(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.cate_view, this,true);
		c_text=(TextView)findViewById(R.id.c_text);
		String text=attr.getAttributeValue("http://schemas.android.com/apk/res/android","text");//标题
		c_text.setText(text);
	}

	public void setCheck(boolean check) {
		if(check) {
			c_text.setBackgroundResource(R.drawable.cate_view_bg2);
		}else {
			c_text.setBackgroundResource(R.drawable.cate_view_bg);
		}
	}
	public void setText(String inputstring) {
		c_text.setText(inputstring);
	}
	
}
