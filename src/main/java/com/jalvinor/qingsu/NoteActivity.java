/*
 * Shows the notes the current user wrote about another user, identified as uid2. The header
 * (nickname and avatar) is fetched from info.jsp on a worker thread; the result string is stored
 * in a shared field and a message tells the main-thread handler to parse it. The note list is
 * bound in onResume with a url built once in onCreate, so it is set again each time the screen
 * comes back. The title button opens IntroduceActivity to add a note.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class NoteActivity extends MyActivity {
	MyListView listview;
	NoteAdapter adapter;	
	Context context;
	MyTitle title;
	TextView c_nick;
	ImageView c_head;
	public LayoutInflater inflater;

	SwipeRefreshLayout refresh;
	
	String url = "";
	int pageSize = 20;
	String uid = "", uid2 = "";
	String response = "", nick = "";
	User user;
	
	final static int FILE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);
		setContentView(R.layout.note);
		context = this;

		c_nick = (TextView) findViewById(R.id.c_nick);
		c_head = (ImageView) findViewById(R.id.c_head);
		user = new User(context);
		user.getSID();
		uid = user.getUID2();
		// uid2 is the other user; it feeds both the list url and the header request.
		uid2 = user.Request("uid");
		
		// For uid 5 and uid2 9 this is the server string plus "user/note.info.jsp?uid=5&uid2=9".
		url = getString(R.string.server) + "user/note.info.jsp?uid=" + uid+"&uid2="+ uid2;
		Log.e("--",url);
		listview = (MyListView) findViewById(R.id.listview);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		
		adapter = new NoteAdapter(context);
		adapter.setListView(listview);
		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
			
		});
		// Header loading runs alongside the list, which is bound later in onResume.
		getFile();
	}
	
    public void getFile(){
    	new Thread(){  
        	@Override  
            public void run() { 
        		String url = getString(R.string.server) + "user/info.jsp?uid="+ uid2;
            	// response is written before the message is sent, so the handler reads a complete
            	// value; the literal "error" means failure.
            	response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                }
                else{            	
                	handler.sendEmptyMessage(FILE);
                }
            }  
        }.start();  
    }
    
    /**
     * Created as a field of the activity on the main thread, so handleMessage runs on the UI
     * thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case FILE:
                	getFile2();
                	break;
        	}
        }
    };
    
    public void getFile2(){
    	JSONObject object;
    	String head;

    	try {
			// Expects an object with "nick" and "head"; a missing key or invalid JSON goes to the
			// catch and reports a network error.
			object = new JSONObject(response);
			nick = object.getString("nick");
			head = object.getString("head");
			c_nick.setText(nick+"的备注");
			
			// The empty circle shows until the avatar image loads.
			Glide.with(context).load(head).placeholder(R.drawable.empty_circle).into(c_head);
		} catch (JSONException e) {
			Log.e("--", "info parse failed", e);
			user.NetError();
		}
    }
    
	
    @Override
	public void onResume() {
		// setData runs on every resume, before the superclass call.
		listview.setData(adapter, url, pageSize);
		super.onResume();
	}


	public void AddNote() {
		// Content is empty because a new note is being written; nick and uid2 tell the editor whom
		// the note is about.
		Intent intent = new Intent(context, IntroduceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "note");
		bundle.putString("content", "");
		bundle.putString("nick", nick);
		bundle.putString("uid", uid2);
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}
    
	public void onClick(View v){
		switch(v.getId()){
		case R.id.title_back:
		// Tapping the avatar closes the screen just like the back button.
		case R.id.c_head:
			finish();
			break;
		case R.id.title_button:
			AddNote();
			break;
		}
	}
}
