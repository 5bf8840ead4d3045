/*
 * Loads the user's weekly time ranges from the server, shows them in a WeekAdapter list and posts
 * them back in a compact form. get fetches the comma-separated reply on a background thread, and
 * handler then builds the list in initWeeks. save rebuilds the string from the adapter's entries
 * and posts it with sid. After a successful save, the activity sets result code 9 for its caller.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tools.User;
import tools.myURL;

public class WeekActivity extends MyActivity {
	Context context;
	WeekAdapter adapter;
	User user;
	String sid = "", uid = "", url = "", response;
	/**
	 * String entries, one for each comma-separated part of the server reply.
	 */
	ArrayList array;// 数据源
	ListView listview;
	final static int GET = 1;// 获取数据
	final static int SAVE = 2;// 保存数据
	/**
	 * String form of the list after the last load or successful save.
	 */
	String old="";//原始数据
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week);
		context = this;
		user = new User(this);

		uid = user.getUID();
		sid = user.getSID();
		url = getString(R.string.server) + "week/week.get.long.jsp?uid=" + uid;
		listview = (ListView) findViewById(R.id.listview);
		adapter = new WeekAdapter(context, listview);
		get();
	}
	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {
			save();
		}
	};
	public void get() {
		Load.show(context);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error"))handler.sendEmptyMessage(-1);
				else	handler.sendEmptyMessage(GET);
			}
		}.start();
	}

	public void save() {
		Pop.show(context, "loading", "正在保存");
		// Reads the adapter's current entries rather than the loaded array; when there is no
		// adapter data, an empty week string is sent.
		int len=0;if( adapter!=null&&adapter.array!=null) len=adapter.array.size();
		String week="";
		// Each entry drops ":00" and turns "-" into ",", and entries are joined with "|":
		// "08:00-18:00" and "00:00-24:00" give "08,18|00,24", while "08:30-18:00" gives
		// "08:30,18".
		for(int i=0;i<len;i++){
			String str=(String) adapter.array.get(i);
			str=str.replace("-", ",");
			str=str.replace(":00", "");
			if(i>0)week+="|";
			week+=str;
		}
		final String s=week;
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("week",s);
				String url = getString(R.string.server)+"week/week.update.jsp";
				response = myURL.post(url,map);
				if (response.equals("error"))handler.sendEmptyMessage(-1);
				else 	handler.sendEmptyMessage(SAVE);
			}
		}.start();
	} 
 
	public void initWeeks() {
	    String[] def = {"00:00-24:00","00:00-24:00","00:00-24:00","00:00-24:00","00:00-24:00","00:00-24:00","00:00-24:00"};
		// Each comma-separated part becomes one entry; an empty reply still yields one empty
		// entry.
		String[] weeks = response.split(",");
		array=new ArrayList();
		for(int i=0;i<weeks.length;i++){
			array.add(weeks[i]);
		}
		old=array.toString();
		adapter.setArray(array);
		adapter.notifyDataSetChanged();
		// The adapter is attached only after data arrives, so the list stays empty until the first
		// successful get.
		listview.setAdapter(adapter);
	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message closes the Pop dialog first; a -1 also closes the loading view and
			// reports the network error.
			Pop.close();
			if(msg.what==-1){Load.close();user.NetError();}
			switch (msg.what) {
			case GET:
				Load.close();
				initWeeks();
				break;
			case SAVE:
				// Result code 9 with an empty extras bundle tells the calling screen that the week
				// was saved.
				Intent intent = getIntent();
				Bundle b = new Bundle();
				intent.putExtras(b);
				setResult(9, intent);
				Pop.show(context, "ok", "保存成功"); 
				if (adapter.array != null)
					old = adapter.array.toString();
				break;
			}
		}
	};
	public void onClick(View v) {
		int id = v.getId();
		
		if (id ==  R.id.title_button)save();
		else if(id==R.id.price){finish();
			startActivity(new Intent(context, PriceActivity.class));
			((Activity)context).overridePendingTransition(0,0);//切屏动画
		}
	}
}
