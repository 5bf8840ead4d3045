/*
 * A title bar with a back arrow, a title, up to two text buttons and a status-bar spacer, all
 * inflated from one layout. The back arrow finishes the hosting context, so that context must be
 * an Activity. In XML, text sets the title and tag gives the button labels, separated by commas.
 * Setters later change the title and buttons. setStatusBarHeight sizes the spacer, for example
 * with the value that getStatusBarHeight returns.
 */
package com.my;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

public class MyTitle extends RelativeLayout {
	public Context context;public ImageView title_back;
	public TextView title_text;public TextView title_button;
	public TextView title_button2;
	public View title_status_bar;
	public MyTitle(Context context) {
		super(context);
		this.context=context;
	}
	//返回按钮回调
	private View.OnClickListener back_click=new OnClickListener() {
		public void onClick(View v) {
			((Activity) context).finish();
		}
	};
	
	//传入属性
	public MyTitle(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context; 
		LayoutInflater.from(context).inflate(R.layout.my_title, this,true);
		title_back=(ImageView)findViewById(R.id.title_back);
		title_text=(TextView)findViewById(R.id.title_text);
		title_button=(TextView)findViewById(R.id.title_button);
		title_button2=(TextView)findViewById(R.id.title_button2);
		title_status_bar=findViewById(R.id.title_status_bar);
		title_back.setOnClickListener(back_click);
		
		String text=attr.getAttributeValue("http://schemas.android.com/apk/res/android","text");//标题
		String tag=attr.getAttributeValue("http://schemas.android.com/apk/res/android","tag");//按钮文字，逗号分隔
		String contentDescription=attr.getAttributeValue("http://schemas.android.com/apk/res/android","contentDescription");
		
		if(text!=null) {
			title_text.setText(text);
		}
		if(tag!=null) {
			// Examples: "Save" gives one piece and "Edit,Done" gives two. "Save," also gives one,
			// because split drops trailing empty strings, and the whole tag "Save," is then shown.
			// Three or more pieces match neither branch, so the layout's default visibility stays.
			String[] array=tag.split(",");
			//判断什么情况仅允许一个按钮
			if(array.length==1) {
				title_button.setVisibility(View.VISIBLE);
				title_button2.setVisibility(View.GONE);
				title_button.setText(tag);
			}
			if(array.length==2) {
				title_button.setVisibility(View.VISIBLE);
				title_button2.setVisibility(View.VISIBLE);
				title_button.setText(array[0]);
				title_button2.setText(array[1]);
			}
		}else {
			// With no tag attribute, both buttons are hidden.
			title_button.setVisibility(View.GONE);
			title_button2.setVisibility(View.GONE);
		}
	}
	
	//标题文字
	public void setText(String text) {
		title_text.setText(text);
	}
	//按钮文字
	public void setButton(String text) {
		// An empty label hides the first button with INVISIBLE, keeping its space, and leaves the
		// second button as it was. A null label throws here.
		if(text.equals("")) {
			title_button.setVisibility(View.INVISIBLE);
			return;
		}
		title_button.setVisibility(View.VISIBLE);
		title_button2.setVisibility(View.GONE);	
		title_button.setText(text);
	}
	//按钮文字1和2
	public void setButtonText(String text1,String text2) {
		// Shows both buttons without checking for empty labels, so an empty string leaves a
		// visible blank button.
		title_button.setText(text1);
		title_button2.setText(text2);
		title_button.setVisibility(View.VISIBLE);
		title_button2.setVisibility(View.VISIBLE);
	}
	
	//按钮文字
	public void setButtonAndShake(String text) {
		if(text.equals("")) {
			title_button.setVisibility(View.INVISIBLE);
			return;
		}
		title_button.setVisibility(View.VISIBLE);
		title_button2.setVisibility(View.GONE);	
		title_button.setText(text);

		// Closes any open soft keyboard, using the button's window token, before the shake
		// animation plays.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(title_button.getWindowToken(), 0); // 隐藏输入法
		
		
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
			this.context, R.anim.button_shake);
		title_button.startAnimation(hyperspaceJumpAnimation);
		
		
	}

	//获取状态栏高度
	public static int getStatusBarHeight(Context context){
		Resources res = context.getResources();
		// Looks up the platform's status_bar_height dimension by name. If the lookup returns 0,
		// getDimensionPixelSize throws Resources.NotFoundException.
		return res.getDimensionPixelSize(res.getIdentifier("status_bar_height","dimen","android"));
	}
	public void setStatusBarHeight(int height) {
		// The view must already have layout params from its parent. They are edited in place and
		// set again so that a new layout is requested.
		ViewGroup.LayoutParams params = title_status_bar.getLayoutParams();
		params.height=height;
		title_status_bar.setLayoutParams(params);
    }
	public int dip2px(float dipValue){
	    final float scale=context.getResources().getDisplayMetrics().density;
		return (int)(dipValue*scale+0.5f);//+0.5比较安全，舍5入4
	}
}
