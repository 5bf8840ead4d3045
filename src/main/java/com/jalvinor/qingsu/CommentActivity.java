/*
 * Lists the comments a user has received, with a header that shows that user's average score and
 * score count. onCreate builds the list from comment/list.jsp and adds the header, then getInfo
 * fetches the summary on a worker thread. The worker stores the reply in the shared response field
 * and posts INFO, and handler then runs getInfo2 on the main thread to parse it and fill the
 * header. A reply of "error" goes to the -1 case instead.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Load;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.Star;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CommentActivity extends MyActivity {
	Context context;
	User user;
	String url="";
	
	MyTitle title;
	public LayoutInflater inflater;
	MyListView listview;	
	SwipeRefreshLayout refresh;
	CommentAdapter adapter;
	int pageSize=20;	
	View head_view;
	String uid="";
	String nick="";
	String item="";
	String response="";
	
	Star c_star;
	TextView c_score;
	TextView c_score_num;
	
	final static int INFO=1;
	
	JSONObject json;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Manager.getInstance().addActivity(this);
		this.setContentView(R.layout.comment);
		this.context=this;
		user=new User(this);
		this.title=(MyTitle)this.findViewById(R.id.title);
		
		// With no uid extra the screen shows the current user's own comments, and the title reads
		// "我收到的评价".
		if(user.Request("uid")==null){
			this.uid=user.getUID2();
			nick="我";
		}else{
			this.uid=user.Request("uid");
			nick=user.Request("nick");
		}
		item=user.Request("item");
		
		// act=receive selects received comments, item narrows them to one item, and t defeats
		// caching.
		url=getString(R.string.server)+"comment/list.jsp?myuid="+user.getUID2()+"&uid="+uid+"&act=receive&t="+System.currentTimeMillis()+"&item="+item+"&mode=home";
		MyLog.show(url);
		title.setText(nick+"收到的评价");
		listview=(MyListView)this.findViewById(R.id.listview);
		refresh=(SwipeRefreshLayout)this.findViewById(R.id.refresh);	
		listview.setRefresh(refresh);
		
		//导入Adapter
		adapter=new CommentAdapter(this.context);
		adapter.setListView(listview);
		listview.setData(adapter,url);
		
		//刷新事件
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});	
		//head-------------------------------
		head_view=LayoutInflater.from(context).inflate(R.layout.comment_head, null);  
		listview.addHeaderView(head_view, null, true);
		this.c_score=(TextView)head_view.findViewById(R.id.c_score);
		this.c_score_num=(TextView)head_view.findViewById(R.id.c_score_num);
		this.c_star=(Star)this.findViewById(R.id.c_star);
		
		this.getInfo();
	}
	//-------------------------------
	public void getInfo(){
		new Thread() {
			public void run() {
				// Uses the same uid and item as the list, so the header matches the rows below it.
				String infoUrl =context.getString(R.string.server)+"/comment/info.jsp?t="+System.currentTimeMillis()+"&uid="+uid+"&item="+item;
				MyLog.show(infoUrl);
				response= myURL.get(infoUrl);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();	
	}
	//---------------------------------------------
	public void getInfo2(){	
		Load.close();
		try {
			// Needs string keys "score" and "score_num"; if either is missing, an error toast is
			// shown and the header keeps its layout defaults.
			json=new JSONObject(response);
			String score=json.getString("score");
			String score_num=json.getString("score_num");
			this.c_score.setText(score);
			this.c_score_num.setText(score_num);
			// The score string is passed unchanged to Star, which converts it itself.
			c_star.setScore(score);
		} catch (JSONException e) {
			MyToast.show(context,""+e);
		}
	}
	//------------------------------
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case -1:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			}
		}
	};
	//换算分辨率
	public int dip2px(float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px * scale+0.5f);
	}
}
