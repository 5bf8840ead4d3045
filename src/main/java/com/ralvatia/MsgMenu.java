/*
 * Builds a clickable menu item from the msg_menu layout, with an icon and a title. The code
 * constructor takes the title, an icon drawable name in tag, and middle: -1, 0 or 1 chooses the
 * left, middle or right background, and any other value keeps the layout default. The XML
 * constructor reads title and tag from android attributes and sets no background.
 */
package com.ralvatia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class MsgMenu extends LinearLayout {

	public Context context;
	public ImageView icon;
	public TextView title;
	View bg;

	public MsgMenu(Context context,String tag,String title1,int middle) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.msg_menu, this, true);
		bg = findViewById(R.id.bg);
		if(middle==0)bg.setBackgroundResource(R.drawable.msg_menu_bg_mid);
		if(middle==-1)bg.setBackgroundResource(R.drawable.msg_menu_bg_left);
		if(middle==1)bg.setBackgroundResource(R.drawable.msg_menu_bg_right);
		icon = (ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.title);
		title.setText(title1);
		if(tag!=null){
			String pkname = context.getApplicationInfo().packageName;
			// getIdentifier looks up a drawable by the tag name in the app package and returns 0
			// when no such drawable exists.
			int apphead = context.getResources().getIdentifier(tag, "drawable", pkname);
			icon.setImageResource(apphead);
		}
		setClickable(true);
	}

	public MsgMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.msg_menu, this, true);
		icon = (ImageView) findViewById(R.id.icon);
		title = (TextView) findViewById(R.id.title);
		// Reads raw attribute strings in the android namespace, so a layout can give this item its
		// title and icon name.
		String titleText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
		String tag = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		title.setText(titleText);
		if(tag!=null){
			String pkname = context.getApplicationInfo().packageName;
			int apphead = context.getResources().getIdentifier(tag, "drawable", pkname);
			icon.setImageResource(apphead);
		}
		setClickable(true);
	}

	public void setTitle(String title_) {
		title.setText(title_);
	}

}
