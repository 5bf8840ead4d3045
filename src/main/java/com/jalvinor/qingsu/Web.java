/*
 * Shows a web page whose address comes from the url request value, with the user's uid, gender and
 * role added as query parameters. load shows a loading dialog only the first time. Its
 * WebChromeClient closes that dialog and the pull-to-refresh spinner once progress reaches 100,
 * and copies shortened page titles into the screen title. On the level.angel.jsp page, a title
 * button opens ScoreAngelActivity, but only for a signed-in user.
 */
package com.jalvinor.qingsu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.User;

public class Web extends MyActivity {
	SwipeRefreshLayout refresh;
	TextView title_button;
	WebView webview;
	Context context;
	MyTitle title;
	User user;
	UserUtils userUtils;
	String url = "";
	//是否第一次加载
	boolean first=true;
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		context=this;
		user=new User(this);
		title=(MyTitle)findViewById(R.id.title);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		webview=(WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);//设置使用够执行JS脚本
		
		url = user.Request("url");
		//同时把uid跟上
		String uid=user.getUID2();
		String gender=user.getCookie("gender");
		String role=user.getCookie("role");

		// For example, "x.jsp" becomes "x.jsp?uid=<uid>&gender=<gender>&role=<role>", with each
		// value inserted unencoded.
		url+="?uid="+uid+"&gender=" + gender+"&role=" + role;
		load();
		 
		userUtils=new UserUtils(context,"");
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				load();
			}
		});
		title_button=(TextView)findViewById(R.id.title_button);
		if(url.indexOf("level.angel.jsp")!=-1){
			title_button.setVisibility(View.VISIBLE);
			title_button.setText("我的经验值");
		}
	}
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_button){
			Intent intent=new Intent(context,ScoreAngelActivity.class);
			Bundle bundle=new Bundle();
			intent.putExtras(bundle);
			startActivityLogin(intent);
		}
	}
	//启动Action之前，判断是否登录
	public void startActivityLogin(Intent intent){
		// A uid of "0" counts as not signed in, so the login flow runs instead of the requested
		// screen.
		if(user.getUID2().equals("0"))  userUtils.Login();
		else{
			startActivity(intent);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	}
	public void load(){
		// Only the first call shows the loading dialog; later pull-to-refresh calls rely on the
		// refresh spinner.
		if(first) Load.show(context);
		first=false;
		webview.loadUrl(url);
		Log.e("0---",url);
		// The client is set again on each load, and its callbacks close both indicators once
		// loading completes.
		webview.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int percent) {
				if(percent==100){ Load.close();refresh.setRefreshing(false);}
			}
			public void onReceivedTitle(WebView view, String t){
				super.onReceivedTitle(view, t);
			 	int len=t.length();
			 	// Titles longer than 10 characters are cut to their first 9; a 12-character title
			 	// shows 9, and one of exactly 10 is kept whole.
			 	if (len>10) t=t.substring(0,9);
			 	title.setText(t);
			}
		});
	}
}
