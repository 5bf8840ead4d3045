/*
 * A notice banner that is hidden when created. init fills in HTML text and the uid, id and action,
 * then shows the banner. Tapping the body runs the action through Action. Tapping the close icon
 * hides the banner and reports the notice as read on a background thread. The class is the click
 * listener for both views and tells them apart by view id.
 */
package com.my;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import tools.Action;
import tools.myURL;

public class Notice extends RelativeLayout implements View.OnClickListener  {
	public Context context;
	public TextView text;
	public ImageView close;
	RelativeLayout root;
	
	/**
	 * These "0" defaults are sent in the read request if Close runs before init.
	 */
	public String uid="0";
	public String id="0";
	public String action="";
	
	public Notice(Context context) {
		super(context);
		this.context=context;
	}
	public Notice(Context context,AttributeSet attr) {
		super(context,attr); 
		this.context=context; 
		LayoutInflater.from(context).inflate(R.layout.my_notice, this,true);
		
		root=(RelativeLayout) findViewById(R.id.root);
		text=(TextView)findViewById(R.id.text);
		close=(ImageView)findViewById(R.id.close);
		
		root.setOnClickListener(this);
		close.setOnClickListener(this);
		
		setVisibility(View.GONE);
		// Making the banner clickable lets it take touches instead of passing them to views behind
		// it.
		setClickable(true);
	}
	
	public void See() {
		// An empty action makes a body tap do nothing, and the banner stays visible.
		if(!action.equals("")) {
			Action ac= new Action(context);
			ac.Do(action);
		}
	}
	public void Close() {
		setVisibility(View.GONE);
		
		//标记已读
		new Thread() {
			public void run() {
				myURL.get(context.getString(R.string.server)+"letter/read.notice.jsp?uid="+uid+"&notice_id="+id);
			}
		}.start();
	}
	
	//消息框初始化流程
	public void init(String inputstring,String uid,String id,String action) {
		setVisibility(View.VISIBLE);
		requestFocus();//防止点击后面的穿透
		text.setText(Html.fromHtml(inputstring));
		
		this.uid=uid;
		this.id=id;
    	this.action=action;//行为
    	
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
 		case R.id.close:
			Close();
 			break;
 		case R.id.root:
			See();
 			break;
 		}
	}
}
