/*
 * Share entry inflated from invite_menu: the android:tag attribute names the icon drawable, and a
 * label comes from android:text. A click stores a platform key derived from the tag in
 * ShareAction's static fields, clears its action, then opens the system share chooser with a
 * plain-text intent.
 */
package com.my;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.ShareAction;

public class InviteMenu extends RelativeLayout implements View.OnClickListener {

	public Context context;
	public ImageView icon;
	public TextView  text;

	public InviteMenu(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Starts empty but becomes the attribute value, possibly null, in the XML constructor.
	 */
	String tag = "";

	public InviteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater factory = LayoutInflater.from(context);
		factory.inflate(R.layout.invite_menu, this, true);

		icon = (ImageView) findViewById(R.id.icon);
		text = (TextView) findViewById(R.id.text);
		String namesp = "http://schemas.android.com/apk/res/android";
		tag = attrs.getAttributeValue(namesp, "tag");
		String temp = attrs.getAttributeValue(namesp, "text");
		if (temp != null) {
			text.setText(temp);
		}
		if (tag != null) {
			String packname = context.getApplicationInfo().packageName;
			int resId = context.getResources().getIdentifier(tag, "drawable", packname);
			icon.setImageResource(resId);
		} else {
			// Without a tag the icon is removed from the layout entirely rather than left blank.
			icon.setVisibility(View.GONE);
		}

		this.setClickable(true);
		this.setOnClickListener(InviteMenu.this);
	}

	/**
	 * Converts dp to pixels, rounding to nearest: 10dp at density 2.75 gives 27.5 + 0.5, truncated
	 * to 28.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void setText(String str, int color) {
		text.setVisibility(View.VISIBLE);
		text.setText(str);
		text.setTextColor(color);
	}

	public void setText(String str) {
		text.setVisibility(View.VISIBLE);
		text.setText(str);
	}

	@Override
	public void onClick(View arg0) {
		// Underscores are removed before the word share: tag share_abc becomes shareabc, then abc;
		// a null tag gives an empty key.
		ShareAction.pf = tag == null ? "" : tag.replace("_", "").replace("share", "");
		ShareAction.action = "";
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "This is my text to send");
		sendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sendIntent, "share"));
	}
}
