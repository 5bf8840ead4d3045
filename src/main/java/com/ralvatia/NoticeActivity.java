/*
 * Pass-through screen opened from a notification. It reads the "notice_data" cookie of the form
 * "ClassName?key=value&...", finishes itself, and closes any open `MsgActivity` when the target is
 * `MsgActivity`. It then starts the target class, passing each query pair as a string extra.
 * `msgActivity` is a static reference used only for that close step.
 */
package com.ralvatia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;
import com.jalvinor.qingsu.CallsAdapter;
import com.jalvinor.qingsu.R;

import tools.Title;
import tools.User;

public class NoticeActivity extends MyActivity {
	SwipeRefreshLayout refresh;
	Title title;
	MyListView listview;
	CallsAdapter adapter;
	Context context;
	User user;
	public LayoutInflater inflater;
	String url="";
	int pageSize=20;
	public static MsgActivity msgActivity;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this; 
		user=new User(this);
		// Finishing early leaves the rest of `onCreate` running; the activity closes afterwards.
		finish();
		
		String noticedata=user.getCookie("notice_data");	//类名?参数
		if(msgActivity!=null){
			if(noticedata.indexOf("MsgActivity")!=-1){
				msgActivity.moveTaskToBack(true);
				msgActivity.finish();
			}
		}

		// For example, "com.ralvatia.MsgActivity?uid=42" yields the class name and "uid=42". The
		// cookie must contain '?' for `a[1]` to exist.
		String[] a=noticedata.split("\\?");
		Redirect(a[0],a[1]);
		
	}
	
	public void onStart(){
		// Clears pending notices from `MsgNotice` whenever this screen starts.
		MsgNotice.getInstance(context).clear();
		super.onStart();
	}
	
	public void Redirect(String classname,String data){
		finish();
		
		Class<?> cls=null;
		try {
			// The class is looked up by name; an unknown name ends the redirect without starting
			// anything.
			cls=Class.forName(classname);
		} catch (ClassNotFoundException e) {
			return;
		}
		Intent intent = new Intent(this,cls);
		Bundle bundle = new Bundle();
        String[] a=data.split("&");
        for(int i=0;i<a.length;i++){
        	// Limit 2 keeps values that contain '=' whole, and a key without '=' gets "". For
        	// example, "a=b=c&d" gives a:"b=c" and d:"".
        	String[] b=a[i].split("=",2);
        	bundle.putString(b[0], b.length>1?b[1]:"");
        }
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	
}
