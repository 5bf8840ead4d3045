/*
 * Shows the user's talk news in a list that loads from a server URL containing the user's UID, and
 * pull-to-refresh reloads it. The title button asks for confirmation, then a worker thread calls
 * the mark-all-read endpoint and the main-thread handler reloads the list.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.MsgDialog;
import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;

import tools.Title;
import tools.User;
import tools.myURL;

public class TalkNewsActivity extends MyActivity{

	Title title;
public LayoutInflater inflater;
	TalkNewsAdapter adapter;
	MyListView listview;

	Context context;
String url="";
	int pageSize = 20;
	User user;
	String uid="";
	SwipeRefreshLayout refresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager.getInstance().addActivity(this);

		this.setContentView(R.layout.talk_news);
		context = this;

		user = new User(context);
		uid=user.getUID2();

		// The URL is built once from uid, and setData gives it to the list view, which does the
		// loading.
		url=getString(R.string.server)+"talk/news.jsp?uid="+uid;

		Log.e("-","myurl:"+url);

		 listview = (MyListView) findViewById(R.id.listview);


		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		adapter = new TalkNewsAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter,url);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe gesture simply reloads the list from the same URL.
				listview.ReLoad();
			}
		});

	}

	public void onClick(View view){
		// Only the title button is handled, and it asks for confirmation before anything is
		// changed.
		switch (view.getId()){
			case R.id.title_button:
				AskDel();
				break;
		}
	}
	static final int READ = 1;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case READ:
					listview.ReLoad();
					break;
			}
		}
	};

	/**
	 * Calls the news.read endpoint on a worker thread and ignores its body, then posts READ so the
	 * list reloads on the main thread.
	 */
	public void Del() {
		new Thread() {
			public void run() {
				myURL.get(context.getString(R.string.server)
						+ "talk/news.read.jsp?uid=" + uid + "&t="
						+ System.currentTimeMillis());
				handler.sendEmptyMessage(READ);
			}
		}.start();

	}

	public void AskDel() {
		final MsgDialog dialog = new MsgDialog(context, "温馨提示",
				"确定要全部已读吗", "", "取消", "确定");

		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String text) {
				if (text.equals("ok")) {
					Del();
				}
			}
		};
		dialog.show();
	}
}
