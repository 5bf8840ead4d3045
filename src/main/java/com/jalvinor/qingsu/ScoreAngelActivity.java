/*
 * Shows a server-provided description above a paged, pull-to-refresh list of score records. Conf
 * fetches the description on a background thread, stores the raw reply in response, and signals
 * the handler. The handler then runs Conf2 on the main thread to parse and display it. getIncome
 * hands a ScoreAdapter and the sid-based URL to MyListView, which loads the rows.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ScoreAngelActivity extends MyActivity {

	public LayoutInflater inflater;

	SwipeRefreshLayout refresh;

	String url = "";
	int pageSize = 20;
	Context context;
	MyListView listview;

	TextView c_content;

	String response = "", sid = "";
	User user;

	static final int CONF = 1;

	/**
	 * The handler is created on the main thread, so handleMessage runs there and may touch views.
	 * CONF triggers parsing, and -1 reports a network error.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONF:
				Conf2();
				break;
			case -1:
				user.NetError();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_angel);
		context = this;

		user = new User(context);
		sid = user.getSID();

		listview = (MyListView) findViewById(R.id.listview);
		c_content = (TextView) findViewById(R.id.content);

		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});

		Conf();
		getIncome();
	}

	public void Conf() {
		String query = "uid=" + user.getUID2();
		// t carries the current time in milliseconds, so each request URL differs. This local url
		// is separate from the url field that getIncome sets.
		String url = context.getString(R.string.server) + "home/score.conf.jsp?t=" + System.currentTimeMillis() + "&" + query;
		MyLog.show(url);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// A reply of "error" is treated as a network failure. response is written before
				// the message is sent, so Conf2 reads the new reply.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}

	public void Conf2() {
		String content;
		try {
			JSONObject json = new JSONObject(response);
			// URL decoding turns %XX sequences into UTF-8 characters and '+' into spaces, so
			// "a+b%21" shows as "a b!". Bad JSON or a missing key only shows a toast.
			content = URLDecoder.decode(json.getString("content"), "UTF-8");
			c_content.setText(content);
		} catch (JSONException | UnsupportedEncodingException e) {
			MyToast.show(context, e.toString());
		}

	}

	public void getIncome() {
		url = getString(R.string.server) + "home/score.angel.jsp?sid=" + sid;
		Log.e("--", "myurl:" + url);
		ScoreAdapter adapter = new ScoreAdapter(context);
		adapter.setListView(listview);
		listview.setData(adapter, url);
	}

	public void onClick(View view) {

		int id = view.getId();
		switch (id) {
		case R.id.title_button:
			String url = getString(R.string.server) + "doc/level.angel.jsp";
			Intent intent = new Intent(context, Web.class);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			intent.putExtras(bundle);
			context.startActivity(intent);
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		}
	}

}
