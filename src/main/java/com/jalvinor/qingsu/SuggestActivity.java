/*
 * Sends the text typed into the feedback box to the server's more/suggest.jsp endpoint along with
 * the current user's uid. submit rejects empty text with a toast, shows a loading indicator and
 * posts from a background thread. That thread reports back through the handler with ADD when the
 * post succeeds or -1 when it returns "error"; the handler then closes the indicator and shows a
 * confirmation, or lets User report the network failure.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.my.Load;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

public class SuggestActivity extends MyActivity {
	EditText c_content;
	Context context;
	String uid;
	User user;
	Title title;
	static final int ADD = 1;
	
	/**
	 * Created with the no-argument constructor during activity setup, so its messages run on that
	 * thread's Looper, where the loader and dialogs may be touched.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case ADD:
				Load.close();
				Alert.show(context, "提交成功");
				break;
			case -1:
				if( user != null ){
					user.NetError();
				}
			}
		}
     };
	
	/**创建Activity*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.suggest);
		this.context = this;
		this.user = new User(this);
		this.uid = user.getUID();
		this.user = new User(context);
		EditText c_content = (EditText)this.findViewById(R.id.content);
		this.c_content = c_content;

		c_content.setFocusable(false);
		c_content.setFocusable(true);
		c_content.setFocusableInTouchMode(true);
		c_content.requestFocus();
	}
	
	/**
	 * Only the title_button id leads anywhere; it starts submit.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_button: this.submit();break;
		}
	}
	/**提交*/
	public void submit(){
		String content = this.c_content.getText().toString();
		// Only the exact empty string is rejected; text made only of spaces is still sent.
		if( content.equals("") ){
			MyToast.show(context, "内容不能为空");
			return ;
		}
		Load.show(context);
		new Thread(){
			public void run(){
				Map<String,String> postData=new HashMap<String, String>();
				postData.put("uid", uid);
				postData.put("content", content);
				
				String address=getString(R.string.server)+"more/suggest.jsp";
				String response = myURL.post(address,postData);
				if( response.equals("error") ){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}
	
}
