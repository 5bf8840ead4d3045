/*
 * Shows a paged, pull-to-refresh list of call records from the server's calls.jsp, filtered by the
 * "type" request value and optionally by a date range. onCreate builds the list URL, hands a
 * CallsAdapter to MyListView, and adds a row of TopicView chips whose tags are day counts. Tapping
 * a chip only fills the two date fields; the select button then rebuilds the URL from those fields
 * and resets the list. Conf fetches a title/content config on a background thread and stores the
 * body in the shared response field, and the handler then calls Conf2 on the main thread to parse
 * it into the header views.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.DateDialog;
import com.list.MyListView;
import com.my.FlowLayout;
import com.my.Manager;
import com.my.MyActivity;
import com.my.TopicView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

/**
 * 通话记录
 */

public class CallsActivity extends MyActivity {
	Context context;
	User user;
	String url = "";
	MyListView listview;
	CallsAdapter adapter;
	SwipeRefreshLayout refresh;
	int pageSize = 20;
	EditText c_date1, c_date2;
	FlowLayout flow;
	TextView c_select, c_title, c_content;
	ImageView date_picker;
	View date_div;
	 public LayoutInflater inflater;
	String type = "";
	/**
	 * Raw body of the last config request; the Conf thread writes it before sending CONF, so Conf2
	 * must only read it after that message arrives.
	 */
	String response = "";
	String sid = "";
	/**
	 * Message code sent when the config reply is not the literal "error"; otherwise -1 is sent,
	 * which the handler ignores.
	 */
	final static int CONF = 1;
	/**
	 * Currently checked date chip, kept so the next click can uncheck it; it starts as the first
	 * chip, 全部.
	 */
	public TopicView cur = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 添加Activity
		Manager.getInstance().addActivity(this);

		setContentView(R.layout.calls);
		context = this;
		user = new User(this);
		date_picker = findViewById(R.id.date_picker);
		c_date1 = findViewById(R.id.c_date1);
		c_date2 = findViewById(R.id.c_date2);
		c_content = findViewById(R.id.content);
		date_div = findViewById(R.id.date_div);
		c_select = findViewById(R.id.c_select);
		sid = user.getSID();
		type = user.Request("type");
		if (type == null)
			type = "";
		// type falls back to "" so the URL always has a type parameter; an empty type takes the
		// else branch below and leaves the date toggle visible.
		url = getString(R.string.server) + "home/calls.jsp?sid=" + sid + "&type=" + type;
		MyLog.show(url);
		c_title = findViewById(R.id.c_title);
		
		// On create, Conf runs only for a non-empty type; the all-records case keeps the generic
		// layout.
		if (!type.equals("")) {
			//非全部的情況，隱藏日期旁邊日期選擇框
			Conf();
			date_div.setVisibility(View.GONE);
			date_picker.setVisibility(View.GONE);
		} else {
			date_picker.setVisibility(View.VISIBLE);
		}

		listview = findViewById(R.id.listview);

		refresh = findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		adapter = new CallsAdapter(context);
		// 初始化确认
		adapter.setListView(listview);
		// 初始化数据
		listview.setData(adapter, url);

		// 下拉刷新
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh also re-fetches the config, even for an empty type; Conf2 then puts back
				// the generic title and hides the content.
				Conf();
				listview.ReLoad();
			}
		});

		flow = findViewById(R.id.flow);
		// Each entry is label,days, and entries are separated by '|'; days -1 means no date limit.
		// For example, "近3天,3" becomes a chip labelled 近3天 with tag "3".
		String str = "全部,-1|今天,0|近3天,3|近1周,7|近一月,30";
		String[] arr = str.split("\\|");
		for (int i = 0; i < arr.length; i++) {
			String[] a = arr[i].split(",");
			TopicView t = new TopicView(context, "my", a[0]);
			t.setTag(a[1]);
			flow.addView(t);
			t.setOnClickListener(clickListener);
			if (i == 0) {
				cur = t;
				t.setChecked(true);
			}
		}// end for

	}// end oncreate

	/**
	 * Resets the list to a URL built from the two date fields; empty fields send empty date1 and
	 * date2 values, and this URL carries no type parameter.
	 */
	public void Select() {
		url = getString(R.string.server) + "home/calls.jsp?sid=" + sid + "&date1="
				+ c_date1.getText().toString() + "&date2=" + c_date2.getText().toString();
		listview.setData(adapter, url);

	}

	public void Conf() {
		// The t timestamp makes the request URL differ on each call.
		String url = context.getString(R.string.server) + "home/calls.conf.jsp?t="
				+ System.currentTimeMillis() + "&type=" + type + "&uid=" + user.getUID2();
		MyLog.show(url);

		new Thread() {
			@Override
			public void run() {
				// The request runs off the main thread; only the exact string "error" counts as
				// failure.
				response = myURL.get(url);
				if (response.equals("error")) {
					Message msg = handler.obtainMessage(-1);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(CONF);
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Updates only the chip state and the date fields; the list is not reloaded until Select runs.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (cur != null) {
				cur.setChecked(false);
			}

			TopicView t = (TopicView) v;
			cur = t;
			t.setChecked(true);
			Object tag = v.getTag();
			// Tags come from the chip string above, so parseInt only ever sees -1, 0, 3, 7 or 30.
			int days = Integer.parseInt(tag.toString());
			if (days == -1) {
				c_date1.setText("");
				c_date2.setText("");
			} else {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
				Calendar calendar = Calendar.getInstance();// 获取当前日期
				String date2 = df.format(calendar.getTime());// 今天的日期
				c_date2.setText(date2);
				// With days 7, date2 is today and date1 is seven days earlier; with days 0, both
				// fields hold today.
				calendar.add(Calendar.DATE, days * -1);// 逆运算
				String date1 = df.format(calendar.getTime());// days天前的日期
				c_date1.setText(date1);
			}
		}
	};

	// 处理配置请求的结果
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Runs on the main thread that created the handler, so Conf2 can update views here.
			if (msg.what == CONF)
				Conf2();
		}
	};

	/**
	 * Toggles the date-range row and swaps the icon to show which state it is in.
	 */
	public void PickDate() {
		if (date_div.getVisibility() == View.VISIBLE) {
			date_div.setVisibility(View.GONE);
			date_picker.setImageResource(R.drawable.msg_search_date);
		} else {
			date_div.setVisibility(View.VISIBLE);
			date_picker.setImageResource(R.drawable.msg_search_date2);
		}

	}

	/**
	 * The dialog writes the chosen date straight into the given field; nothing reloads until
	 * Select.
	 */
	public void showDatePicker(final EditText edit) {
		DateDialog dialog = new DateDialog(context, "选择日期", "取消", "确定");
		dialog.SetListener(new DateDialog.DateDialogListener() {
			@Override
			public void Select(String date) {
				edit.setText(date);
			}
		});
		dialog.show();
	}

	public void onClick(View v) {
		
		// Click targets are told apart by view id; unknown ids do nothing.
		switch (v.getId()) {
		case R.id.date_picker:
			PickDate();
			break;
		case R.id.date_picker1:
			showDatePicker(c_date1);
			break;
		case R.id.date_picker2:
			showDatePicker(c_date2);
			break;
		case R.id.c_select:
			Select();
			break;
		case R.id.title_back:
			finish();
			break;
		}
	}
	
	/**
	 * Expects JSON with title, content (URL-encoded UTF-8) and now. A missing key or a decoding
	 * failure shows the exception in a toast and leaves the header unchanged.
	 */
	public void Conf2() {
		try {
			JSONObject obj = new JSONObject(response);
			String title = obj.getString("title");
			String content = obj.getString("content");
			// now is not used, but reading it makes a reply without it fall into the catch.
			obj.getString("now");
			content = URLDecoder.decode(content, "UTF-8");
			c_title.setText(title);
			c_content.setText(content);
			c_content.setVisibility(View.VISIBLE);
			// With no type, the generic 通话记录 title overrides the server title and the content
			// stays hidden.
			if (type.equals("")) {
				c_title.setText("通话记录");
				c_content.setVisibility(View.GONE);
			}
		} catch (JSONException | UnsupportedEncodingException e) {
			MyToast.show(context, e.toString());
		}
	}
}
