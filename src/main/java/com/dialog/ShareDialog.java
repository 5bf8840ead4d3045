/*
 * Bottom share sheet with three ShareMenu entries that can show texts and amounts from the server.
 * When red is true at construction, init calls Red, which fetches JSON on a background thread and
 * posts a message to the handler. The handler then runs Red2 to fill the menus, or reports a
 * network error. The back key and outside taps dismiss the sheet depending on backable and touch.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.my.ShareMenu;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.ShareAction;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class ShareDialog extends SafeDialog implements View.OnClickListener{
    Context context = null;
    String uid = "";
    RelativeLayout close;RelativeLayout root;
    public ShareDialogListener listener; LinearLayout content;
    public interface ShareDialogListener{  void Select(String id); }
    public void SetListener(ShareDialogListener listener){this.listener = listener;}     
    public boolean backable = true;
 	User user; boolean touch = true;
 	ShareMenu share_pyq;
 	ShareMenu share_qzone;
 	ShareMenu share_weibo;
 	public boolean red = false;
	public void setTouch(boolean t){touch = t;}
    public ShareDialog(Context context ){
		super(context, R.style.BgDialog);
		// red is still false here, so init does not fetch.
		init(context); user = new User(context);
    }
	/**
	 * Only changes the flag; init has already decided whether to fetch, so calling this after
	 * construction does not start a fetch.
	 */
	public void setRed( boolean red){ this.red = red;}
    public ShareDialog(Context context, boolean red){
		super(context, R.style.BgDialog);
		// Set before init so the red check inside init sees it.
		this.red = red;
		init(context); user = new User(context);		
    }
 	public void init(Context context) {
        this.context = context; user = new User(context); uid = user.getUID2();     
        setContentView(R.layout.share);  
        root = (RelativeLayout)this.findViewById(R.id.root); root.setOnClickListener(this);
        content = (LinearLayout)this.findViewById(R.id.content);
		close = (RelativeLayout) findViewById(R.id.close);
		share_pyq = (ShareMenu) findViewById(R.id.share_pyq); 
		share_qzone = (ShareMenu) findViewById(R.id.share_qzone);
		share_weibo = (ShareMenu) findViewById(R.id.share_weibo);
 		// Each menu gets a reference to this dialog.
 		share_pyq.setDialog(this);
		share_qzone.setDialog(this);
		share_weibo.setDialog(this);
        // content gets this listener but has no case in onClick, so taps on it are consumed
        // without closing the dialog.
        content.setOnClickListener(this);  
  		close.setOnClickListener(this); 
  		if(red) Red();
	}
 	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    public void setBackAble(boolean backable){this.backable = backable;}        
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 if(backable) this.dismiss();
	         return true;
	      }
	     return super.onKeyDown(keyCode, event);
	} 

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			this.dismiss();
			break;
		case R.id.root:
			if(touch) this.dismiss();
			break;
		}
 	}	
	String response =  "";
	String amount_pyq = "0";  String amount_qzone = "0";
	String amount_weibo = "0";  String text_pyq = "";  String text_qzone = "";
	String text_weibo = "";String action = "";static final int GET = 1;
 	/**
 	 * Runs on the thread that created the dialog, so Red2 updates the views from there rather than
 	 * from the fetch thread.
 	 */
 	Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) { 
			switch (msg.what) {
			case GET: Red2(); break;
			case -1:  user.NetError(); break; }}};
 	public void Red(){
  	   	String url = this.context.getString(R.string.server)+"share/red.check.jsp?uid="+uid;
      	new Thread() {
       		public void run() { 
       			response = myURL.get(url);
       			// Only the exact string "error" counts as failure; any other body, including one
       			// that cannot be parsed, goes to Red2.
       			if(response.equals( "error") ){ handler.sendEmptyMessage(-1);
	       		} else handler.sendEmptyMessage(GET);
    }}.start();}  	
	public void Red2(){
		JSONObject jsonObject = null;
		// A missing key throws and stops parsing at that point; fields not yet read keep their
		// previous values, "0" for amounts and "" for texts, and the menus are still updated
		// below.
		try {
			jsonObject = new JSONObject(response);
			amount_pyq = jsonObject.getString("amount_pyq");
			amount_qzone = jsonObject.getString("amount_qzone");
			amount_weibo = jsonObject.getString("amount_weibo");
			text_pyq = jsonObject.getString("text_pyq");
			text_qzone = jsonObject.getString("text_qzone");
			text_weibo = jsonObject.getString("text_weibo"); 
			action = jsonObject.getString("action"); 
		} catch (JSONException e) {}
		share_pyq.setText(text_pyq); share_qzone.setText(text_qzone); share_weibo.setText(text_weibo);
		// The action is also stored in the static field of ShareAction.
		ShareAction.action = action;
		// Each menu's content description carries action and amount as query-style pairs; for
		// example, action "a" and amount "5" give "action=a&amount=5".
		String str = "action="+action+"&amount="+amount_pyq; share_pyq.setContentDescription(str);
		str = "action="+action+"&amount="+amount_qzone; share_qzone.setContentDescription(str);
		str = "action="+action+"&amount="+amount_weibo; share_weibo.setContentDescription(str);
    }   
}
