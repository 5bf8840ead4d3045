/*
 * Shows a bottom panel that confirms sending one gift: the constructor takes the gift's picture,
 * label and price text, onCreate binds them to the layout and slides the panel in, and the two
 * buttons either slide it out again or pass the typed message and an anonymity flag back through
 * GiftDialogListener. The listener must be set with SetListener before OK is tapped, because
 * onClick calls it directly.
 */
package com.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.my.MyCheckBox;
import com.jalvinor.qingsu.R;

import tools.User;

public class GiftDialog extends SafeDialog implements View.OnClickListener {

	public GiftDialogListener listener;

	Context context=null;

	TextView cancel,ok;
	LinearLayout gift;
	MyCheckBox c_anon;
	ImageView c_pic;
	TextView c_text,c_price;

	String text="";
	String price="";
	String pic="";

	public GiftsDialog giftsDialog;
	User user;

	/**
	 * p is the picture handed to Glide, t the label and r the price text; they are only stored
	 * here because the views exist only after onCreate inflates the layout.
	 */
	public GiftDialog(Context context,String p,String t,String r) {
		super(context,R.style.Dialog);
		this.context=context;
		user=new User(context);
		pic=p;text=t;price=r;
	}

	public void SetListener(GiftDialogListener l){
		listener=l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_send);
		// Starts with the keyboard hidden and resizes the window when the keyboard opens, so the
		// message field stays in view above it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		gift = (LinearLayout) findViewById(R.id.gift);
		cancel=(TextView)findViewById(R.id.cancel);
		ok=(TextView)findViewById(R.id.ok);
		c_anon=(MyCheckBox)findViewById(R.id.c_anon);

		c_pic=(ImageView)findViewById(R.id.c_pic);
		c_text=(TextView)findViewById(R.id.c_text);
		c_price=(TextView)findViewById(R.id.c_price);

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		// The placeholder drawable shows while Glide loads the picture.
		Glide.with(context).load(pic).placeholder(R.drawable.empty_gift).into(c_pic);
		c_text.setText(text);
		c_price.setText(price);

		open();

		// Lets the dialog draw behind transparent status and navigation bars, after which "black"
		// is passed to SafeDialog's setStatusColor.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.setNavigationBarColor(Color.TRANSPARENT);
		setStatusColor("black");
	}

	public void open(){
		gift.setVisibility(View.VISIBLE);
		Animation translate= AnimationUtils.loadAnimation(context,R.anim.open_down);
		// Fill-after keeps the panel at the end position of open_down instead of snapping back
		// when the animation finishes.
		translate.setFillAfter(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {    }

			@Override
			public void onAnimationRepeat(Animation animation) {    }

			@Override
			public void onAnimationEnd(Animation animation) {    }
		});
		gift.startAnimation(translate);
	}

	/**
	 * Slides the panel out with close_down and dismisses only when that animation ends, so the
	 * exit is seen before the window goes away.
	 */
	public void close(){
		gift.setVisibility(View.VISIBLE);
		Animation translate= AnimationUtils.loadAnimation(context,R.anim.close_down);
		translate.setFillAfter(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {    }

			@Override
			public void onAnimationRepeat(Animation animation) {    }

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		gift.startAnimation(translate);
	}

    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
			case R.id.cancel:
				close();
				break;

			case R.id.ok:
				// OK dismisses at once, without the close animation; the dialog's views stay in
				// place after dismiss, so the checkbox and message are still read below.
				dismiss();

				// The anonymity choice goes to the listener as the string "yes" or "no" rather
				// than a boolean.
				String anon="no";
				if (c_anon.isChecked()) {
					anon="yes";
				}

				EditText c_msg=(EditText)findViewById(R.id.c_msg);
				listener.Select(c_msg.getText().toString(),anon);
				break;
    	}
    }

	//Gift-监听器
	public interface GiftDialogListener {
		public abstract void Select(String msg,String anon);
	}

}
