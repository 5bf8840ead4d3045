/*
 * Shows a dropdown menu placed under an anchor view. The constructor inflates the layout at once,
 * so setLocation and then showMenu can run before show. setLocation stores the anchor's size and
 * position, and showMenu adds one row per comma-separated label and positions the menu box from
 * those numbers. A tapped row sends its label to MenuDialogListener, while backdrop taps and the
 * Back key dismiss according to the touch and backable flags.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.User;

public class MenuDialog extends SafeDialog implements View.OnClickListener {

	public MenuDialogListener listener;
	public int left; //控件左边坐标
	public int top; //控件上方坐标
	public int view_height; //控件高度
	public int view_width; //控件宽度
	
	Context context=null;
	LinearLayout content;
	RelativeLayout root;
	public boolean backable=true;
	boolean touch=true;

	User user;
	
	public MenuDialog(Context context) {
		super(context,R.style.Dialog);
		
		this.context=context;
		user=new User(context);

		this.context = context;

		user = new User(this.context);
		setContentView(R.layout.dialog_menu);
		root = (RelativeLayout) findViewById(R.id.root);
		content = (LinearLayout) findViewById(R.id.content);
		root.setOnClickListener(this);
	}

	public void setLocation(int width,int height,int x,int y){
		left=x;
		top=y;
		view_width=width;
		view_height=height;
	}

	/**
	 * Each call adds rows to content without removing rows added by earlier calls.
	 */
	public void showMenu(String items){

		//显示列表项！
		String[] arr=items.split(",");

		int p_width=dip2px(50);
		int max_width=0;

		for(int i=0;i<arr.length;i++){
			View s=LayoutInflater.from(context).inflate(R.layout.menu_view_item,null,false);

			TextView menu_text=s.findViewById(R.id.menu_text);
			menu_text.setText(arr[i]);
			s.setContentDescription(arr[i]);
			s.setOnClickListener(this);
			content.addView(s);

			//获取长度
			int w=View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			int h=View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
			menu_text.measure(w,h);
			int width=menu_text.getMeasuredWidth();
			if(width>max_width){
				max_width=width;
			}
		}
		int height=arr.length*p_width;
		//显示内容！
		RelativeLayout.LayoutParams temp=(RelativeLayout.LayoutParams)content.getLayoutParams();
		// Places the box 5 dp below the anchor's bottom edge.
		temp.topMargin=top+view_height+dip2px(5);
		// Aligns the widest label's right edge with the anchor's right edge, e.g. an anchor at x
		// 900 with width 60 and a widest label of 200 px gives a left margin of 900 - 200 + 60 =
		// 760.
		temp.leftMargin=left-max_width+view_width;
		content.setLayoutParams(temp);
	}


	public int dip2px(float dpValue){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds the result, e.g. 50 dp at density 2.75 gives 137.5 +
		// 0.5 = 138 px.
		return (int) (dpValue * scale + 0.5f);
	}

	//接口-点击编码-自定义事件
	public interface MenuDialogListener {
		public abstract void Select(String code);
	}

	public void SetListener(MenuDialogListener l){
		listener=l;
	}

	public void setTouch(boolean k){
		touch=k;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setBackAble(boolean k){ //是否直接返回
		backable=k;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){   
		  switch(keyCode){ 
		  case KeyEvent.KEYCODE_BACK: 
		      // Back is always consumed, so with backable false it does nothing.
		      if (backable){dismiss();}
		      return true;
		     default: 
		     	return super.onKeyDown(keyCode, event);}   
	} 

	public void onClick(View v) {
		int k=v.getId();
		if(k==R.id.root) {
			if (touch) {
				dismiss();
			}
		} else if (listener != null && v.getContentDescription() != null) {
			listener.Select(v.getContentDescription().toString());
		}
	}
}
