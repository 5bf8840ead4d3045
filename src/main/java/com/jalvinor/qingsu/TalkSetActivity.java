/*
 * Screen that sends setting changes for one talk, identified by the "id" request value. Each
 * button calls set, which posts the change on a worker thread and reports back through the
 * handler. The handler closes the loading indicator and shows either a network error or a success
 * toast.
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
import com.my.MyTitle;
import com.my.Pop;

import java.util.HashMap;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkSetActivity extends MyActivity {
	MyTitle mytitle;
	String url="";
	EditText c_title,c_content,c_title2,c_content2;
	Context context;
	String response="";
	User user;
	String id="";
	String colum="";
	String content="";

	@Override
	protected void onCreate(Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.talk_set);
		context=this;
		user=new User(context);
		id=user.Request("id");
		
	}
	
	/**
	 * The values are concatenated into the query string without encoding. The map passed is empty,
	 * so every value travels in the URL.
	 */
	public void set(String colum,String content){
		this.colum=colum;
		this.content=content;
		Load.show(context);
		new Thread(){
			public void run(){	
				HashMap<String, String> map = new HashMap<String, String>();
				String url=getString(R.string.server)+"talk/set.jsp?id="+id+"&colum="+colum+"&content="+content;
				MyLog.show(url);
				response=myURL.post(url,map);
				// Only the literal response "error" counts as failure; any other text is treated
				// as success.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}
				else{				
					handler.sendEmptyMessage(SET);	
				}				
			}
		}.start();
	}
	
	final static int SET=1;
	/**
	 * Runs on the UI thread. -1 means the request failed and SET means it succeeded.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Pop.close();
			switch (msg.what) {
			case -1:
				Load.close();
				user.NetError();
				break;
			case SET:
				set2();
				break;
			}
		}
	};
	
	public void set2(){
		Load.close();
		MyToast.show(context,"修改成功");
		
	}
	
	/**
	 * btn1 sets sid to -1, btn2 sets sid to 1, and btn3 sets web to 1.
	 */
	public void onClick(View v) {
		// 根据ID判断点击了谁
		switch (v.getId()) {
		case R.id.btn1:
			set("sid","-1");			
			break;
		case R.id.btn2:
			set("sid","1");			
			break;
		case R.id.btn3:
			set("web","1");			
			break;		
		}
	}
}
