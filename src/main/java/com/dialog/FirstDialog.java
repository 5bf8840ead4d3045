/*
 * Shows a confirmation dialog whose body is a web page loaded from the given URL, with an optional
 * HTML title and an optional cancel button. Clicks on ok, cancel or other tell the listener "ok",
 * "cancel" or "other" before dismissing. Backdrop taps and the back key dismiss without calling
 * the listener, subject to touch and backable.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class FirstDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;
	TextView title;
	WebView webview;
	TextView ok,cancel;
	View center;
	RelativeLayout root;
	public interface FirstDialogListener{
		public void Select(String data);
	}
	public FirstDialogListener listener;
	public void SetListener(FirstDialogListener listener){
		this.listener=listener;
	}
	public FirstDialog(Context context,String title,String url,String cancel,String ok) {
		super(context,R.style.Dialog);
		this.context = context;
		user=new User(context);
		init(context,title,url,cancel,ok);
	}

	public void setTouch(boolean bl){
		touch=bl;
	}
	public void init(Context context,String s_title,String url,String s_cancel,String s_ok) {
		this.context = context;
		user=new User(context);
		setContentView(R.layout.dialog_first);
		title = findViewById(R.id.title);
		webview = findViewById(R.id.webview);
		ok = findViewById(R.id.ok);
		cancel = findViewById(R.id.cancel);
		center = findViewById(R.id.center);
		// The page starts loading during construction, before the dialog is shown.
		webview.loadUrl(url);
		title.setText(user.readHTML(s_title));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		// An empty title hides the heading; an empty cancel text hides the cancel button and the
		// center view.
		if(s_title.equals("")){
			title.setVisibility(View.GONE);
		}
		root = findViewById(R.id.root);
		root.setOnClickListener(this);
		content= findViewById(R.id.content);
		content.setOnClickListener(this);

		cancel.setText(s_cancel);
		ok.setText(s_ok);
		if(s_cancel.equals("")){
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
	}


	User user;
	LinearLayout content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置StatusBar和导航栏为白色
		setStatusColor("white");
		setNavColor("white");
	}

	/**
	 * When false, backdrop taps are ignored.
	 */
	boolean touch=true;

	public boolean backable = true;
	public void setBackAble(boolean backable) {
		this.backable = backable;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed; when backable is false it is ignored, and the listener
				// is not called in either case.
				if (backable) {
					dismiss();
				}
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.ok:
				if(listener!=null){
					listener.Select("ok");
				}
				dismiss();
				break;
			case R.id.cancel:
				if(listener!=null){
					listener.Select("cancel");
				}
				dismiss();
				break;
			case R.id.other:
				if(listener!=null){
					listener.Select("other");
				}
				dismiss();
				break;
			// Backdrop dismissal never notifies the listener, unlike the button paths.
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;
		}
	}

}
