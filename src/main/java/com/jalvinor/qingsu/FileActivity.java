/*
 * Shows and edits the stored user's profile. It fetches a JSON profile from the server's
 * file/state.jsp for the stored uid, fills the header, the level icon and the Menu rows, and opens
 * a separate screen for each editable item. getInfo runs the request on a worker thread and posts
 * message 1 or -1 to handler, which then calls showInfo or reports a network error on the main
 * thread. The response field carries the body between them. The fetch runs on every onResume and
 * every pull-to-refresh, so returning from any editor screen reloads the data.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.MyScrollView;
import com.my.Load;
import com.my.MyActivity;
import com.bramerel.PhotoPermission;
import com.bramerel.Pic;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tools.Menu;
import tools.User;
import tools.myURL;

/**
 * 个人信息界面
 */

public class FileActivity extends MyActivity{
	/**
	 * Static reference to the most recently created instance, set in onCreate; onDestroy clears it
	 * only if it still points at this one, so destroying an older instance doesn't drop a newer
	 * one.
	 */
	static FileActivity FileActivity;
	String url="",response,head_url="", sid,uid,introduce="",say="",role="",level_img="",head_state="";
	Context context;
	/**
	 * Makes the blocking Load dialog appear only on the first fetch; showInfo closes it when a
	 * result arrives.
	 */
	boolean first=true;
	final int FILE_LOAD=1;
	final int TEST=2;
	ImageView head_img,c_level;
	PhotoPermission photoPermission;
	UserUtils userUtils;
	User user;
	SwipeRefreshLayout refresh;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		FileActivity=this;
		setContentView(R.layout.file);
		context = this;
		user=new User(this);
		userUtils=new UserUtils(context,"");
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		c_level=(ImageView)findViewById(R.id.c_level);
		sid=user.getSID();
		uid=user.getUID();
		// uid is read once here, so the URL keeps pointing at that user for the whole life of the
		// activity.
		url= getString(R.string.server)+"file/state.jsp?uid="+uid;
		head_img=(ImageView)findViewById(R.id.file_head_pic);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				getInfo();
			}
		});
	}

	@Override
	public void onResume() {
		getInfo();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if(FileActivity==this){
			FileActivity=null;
		}
		super.onDestroy();
	}

	public void getInfo(){
		if(first){
			Load.show(context);
		}
		first=false;
		// The network call blocks, so it runs off the main thread, and its result goes back only
		// through handler.
		new Thread(){
			@Override
			public void run(){
				response= myURL.get(url);
				// A literal "error" reply from myURL.get counts as failure; any other body goes to
				// showInfo, even when it isn't valid JSON.
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	public String getTopicText(String text){
		// Strips every parenthesised run of lowercase letters, e.g. "math(abc) art(x)" becomes
		// "math art".
		return text.replaceAll("(\\([a-z]+\\))","");
	}

	public void showInfo(){
		// Stopped before the try, so the spinner ends even when parsing fails.
		refresh.setRefreshing(false);
		try{
			Load.close();
			TextView head_state_text=(TextView)findViewById(R.id.file_head_state);
			Menu phone=(Menu)findViewById(R.id.file_phone);
			Menu introduce_text=(Menu)findViewById(R.id.file_introduce);
			Menu say_text=(Menu)findViewById(R.id.file_say);
			Menu topic_text=(Menu)findViewById(R.id.file_topic);
			Menu cert_text=(Menu)findViewById(R.id.file_cert);
			Menu school_text=(Menu)findViewById(R.id.file_school);
			Menu price_text=(Menu)findViewById(R.id.file_price);
			TextView role_text=(TextView)findViewById(R.id.role_text);

			// Any missing key, bad JSON or decode error jumps to the empty catch, leaving every
			// field after that point with its old value or unset.
			JSONObject obj=new JSONObject(response);
			head_url=obj.getString("head");
			head_state=obj.getString("head_state");
			String s_phone=obj.getString("phone");
			role=obj.getString("role");
			level_img=obj.getString("level_img");
			userUtils.ShowLevel(c_level,level_img);
			String s_role_text=obj.getString("role_text");
			role_text.setText(s_role_text);
			introduce=obj.getString("introduce");
			// These two texts arrive URL-encoded, e.g. "a%20b+c" decodes to "a b c".
			introduce=URLDecoder.decode(introduce,"UTF-8");
			say=obj.getString("say");
			say=URLDecoder.decode(say,"UTF-8");
			String s_topic=obj.getString("topic");
			s_topic=getTopicText(s_topic);
			String s_cert=obj.getString("cert");
			s_cert=getTopicText(s_cert);
			String s_school=obj.getString("school");
			String s_price=obj.getString("price_voice");
			// The header image is loaded only when this runs on the main thread; off it, the old
			// image stays.
			if(Util.isOnMainThread()){
				Glide.with(this.getApplicationContext()).load(head_url).placeholder(R.drawable.empty).into(head_img);
			}
			user.setCookie("head",head_url);
			head_state_text.setText(head_state);
			phone.setText(s_phone);
			introduce_text.setText(introduce);
			say_text.setText(say);
			topic_text.setText(s_topic);
			cert_text.setText(s_cert);
			school_text.setText(s_school);
			price_text.setText(s_price);
		}catch(Exception e){
		}
	}

	public void setHead(){
		// Opens the photo viewer on the current head image alone, with type "head"; request code
		// 100 makes onActivityResult fetch the profile again on return.
		Intent intent = new Intent(context, PhotoViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type","head");
		List<Pic> pics = new ArrayList<>();
		pics.add(new Pic(head_url));
		bundle.putSerializable("pics", (Serializable) pics);
		intent.putExtras(bundle);
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}

	public void onClick(View view) {
		Intent intent;
		Bundle bd;
		// Dispatches taps by view id. Editors started for a result use code 1 or 9, which
		// onActivityResult reacts to only through resultCode 4; the refetch in onResume covers the
		// rest.
		int id = view.getId();
		switch (id) {
			case R.id.file_account:
				intent=new Intent(context, AccountActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_basic:
				intent=new Intent(context, FileBasicActivity.class);
				startActivityForResult(intent,1);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_cert:
				intent = new Intent(context,CertActivity.class);
				Bundle bd1 = new Bundle();
				intent.putExtras(bd1);
				startActivityForResult(intent,9);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                break;
			case R.id.file_head:
				setHead();
                break;
			case R.id.file_introduce:
				intent = new Intent(context,IntroduceActivity.class);
				Bundle bd2 = new Bundle();
				bd2.putString("type","introduce");
				bd2.putString("content",introduce);
				intent.putExtras(bd2);
				startActivityForResult(intent,9);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_level:
				ClickLevel();
				break;
			case R.id.file_phone:
				intent=new Intent(context, PhoneActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_price:
				intent=new Intent(context, PriceActivity.class);
				startActivityForResult(intent,9);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_say:
				intent = new Intent(context, IntroduceActivity.class);
				Bundle bd3 = new Bundle();
				bd3.putString("type","say");
				bd3.putString("content",say);
				intent.putExtras(bd3);
				startActivityForResult(intent,9);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_topic:
				intent = new Intent(context,TopicActivity.class);
				Bundle bd4 = new Bundle();
				intent.putExtras(bd4);
				startActivityForResult(intent,9);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_school:
				intent = new Intent(context,CertAddActivity.class);
				bd=new Bundle();
				bd.putString("type","school");
				intent.putExtras(bd);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
			case R.id.file_voice:
				intent = new Intent(context, VoiceAddActivity.class);
				bd=new Bundle();
				bd.putString("act","save");
				intent.putExtras(bd);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
			case R.id.title_button:
				intent= new Intent(context, UserActivity.class);
				bd=new Bundle();
				bd.putString("uid",uid);
				intent.putExtras(bd);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
		}
	}

	public void ClickLevel(){
		userUtils.ClickLevel(role);
	}

	/**
	 * Returns the "activity_b_bundle" extra from intent, or null when the intent has no extras or
	 * no such key.
	 */
	public String getData(Intent intent){
		Bundle bundle=new Bundle();
		bundle=intent.getExtras();
		String a;
		if(bundle!=null){
			a=bundle.getString("activity_b_bundle");
		}else{
			return null;
		}
		return a;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Code 100 comes from setHead; the head may have changed there, so the profile is fetched
		// again.
		if(requestCode==100){
			getInfo();
		}
		// Result code 4 is handled for any request code: the string of the returned intent's data
		// URI becomes the new introduce text, shown at once and kept for the next edit.
		if(resultCode==4){
			Uri a=data.getData();
			Menu tv=(Menu)findViewById(R.id.file_introduce);
			tv.setText(a.toString());
			introduce=a.toString();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads head_img from head_url without fetching again; like showInfo, it does nothing off
	 * the main thread.
	 */
	public void ShowHead(){
		if(Util.isOnMainThread()){
			Glide.with(this.getApplicationContext()).load(head_url).placeholder(R.drawable.empty).into(head_img);
		}
	}

	public void ShowLevel(String level){
	}

	/**
	 * Bound to the main looper because the activity is built on the main thread; getInfo sends
	 * only 1 (FILE_LOAD) and -1.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message m){
			switch(m.what){
				case FILE_LOAD:
					showInfo();
					break;
				case -1:
					user.NetError();
					break;
			}
		}
	};

	/**
	 * Takes a body that was already fetched elsewhere: it replaces response and redraws through
	 * showInfo without a new request.
	 */
	MyScrollView.LoadListener listener=new MyScrollView.LoadListener(){
		@Override
		public void change(String response){
			FileActivity.this.response=response;
			showInfo();
		}
	};
}
