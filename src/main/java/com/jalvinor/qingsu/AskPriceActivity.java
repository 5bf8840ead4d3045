/*
 * Builds and posts a priced question: the user picks a price tier, an answer time window, an
 * optional category and optional invited users, then confirms and submits. onCreate starts two
 * worker threads, one for the price and time config and one for the topic types. Each thread
 * stores its raw reply in a response field and sends a code to the main-thread handler. The
 * handler then parses the reply (Conf2, getTopicType2) and builds the selectable chips. The
 * current picks live in cur, cur_time, cur_topic, select_price and select_time, which submit reads
 * back through SelectPrice and SelectTime before posting. add2 handles the server's reply.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.FlowLayout;
import com.my.Label;
import com.my.MyActivity;
import com.my.NickView;
import com.my.Pop;
import com.my.PriceMenu;
import com.my.ReportTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class AskPriceActivity extends MyActivity {
	Context context;
	User user;
	String uid="";
	EditText c_content;
	TextView c_sum;
	TextView c_remark;
	FlowLayout flow_price;
	FlowLayout flow_type;
	EditText c_num;
	FlowLayout flow_nick;
	FlowLayout c_times;
	/**
	 * Raw server replies, written by worker threads and read on the main thread only after the
	 * matching handler message: response for the submit, response2 for topic types, response3 for
	 * the config.
	 */
	String response = "";
	String response2 = "";
	String response3 = "";
	/**
	 * Defaults that are posted as they are if SelectPrice cannot read the chosen prices entry,
	 * because its JSONException keeps the previous values.
	 */
	String price = "0";
	String num = "2";
	String url = "";
	/**
	 * Stays 0 when getVersion's package lookup throws, since that exception is swallowed.
	 */
	int version_code = 0;
	JSONArray prices = null;
	JSONArray times = null;
	/**
	 * Handler message codes; -1 is sent by every worker thread when the reply is the "error"
	 * sentinel.
	 */
	static final int TYPE = 1;
	static final int ADD = 2;
	static final int PRICE = 3;
	static final int CONF = 4;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_price);
		context = this;
		user = new User(context);
		uid = user.getUID2();
		c_sum = (TextView)findViewById(R.id.c_sum);
		c_remark = (TextView)findViewById(R.id.c_remark);
		flow_price = (FlowLayout)findViewById(R.id.flow_price);
		flow_type = (FlowLayout)findViewById(R.id.flow_type);
		flow_nick = (FlowLayout) findViewById(R.id.flow_nick);
		// The price row is emptied before Conf2 adds one PriceMenu per prices entry.
		flow_price.removeAllViews();
		c_times = (FlowLayout)findViewById(R.id.c_times);
		// Only getVersion runs synchronously. Conf and getTopicType return at once and fill the UI
		// later through the handler, so submit must cope with prices or times still being null.
		getVersion();
		Conf();
		getTopicType();
		url = user.Request("url");
		// A missing "url" value is replaced by the empty string, so the posted form always carries
		// a url key.
		if( url == null) {
			url = "";
		}
	}
	public void getVersion() {
        try {
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            version_code = code;
        } catch (Exception e) {
        }
    }
	/**
	 * Expects a JSON array of {uid, nick} objects and appends one NickView per entry to any
	 * already shown, with no duplicate check. Tapping a chip asks for confirmation and removes it,
	 * so getUIDS no longer includes that uid.
	 */
	public void showData(String data) throws JSONException {
		JSONArray array = new JSONArray(data);
		for(int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String uid = obj.getString("uid");
			String nick = obj.getString("nick");
			NickView nickView = new NickView(context, uid, nick);
			flow_nick.addView(nickView);
			nickView.setClick(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MsgDialog dlg = new MsgDialog(context, "询问", "确定删除" + nickView.getText() + "吗?", "取消", "删除");
					dlg.listener = new MsgDialog.MsgDialogListener() {
						public void Select(String str) {
							if(str.equals("ok")) {
								flow_nick.removeView(nickView);
							}
						}
					};
					dlg.show();
				}
			});
		}
	}
	/**
	 * Uses request code 9. onActivityResult only checks the result code, which
	 * AskSomeActivity.submit also sets to 9.
	 */
	public void AskSomeActivity() {
		Intent intent = new Intent(context, AskSomeActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A back press returns a different result code, so data (which may then be null) is not
		// read.
		if( resultCode == 9	) {
			String ret = data.getExtras().getString("data");
			try {
				showData(ret);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The t timestamp makes each config URL unique. The reply is handed to Conf2 via the CONF
	 * message.
	 */
	public void Conf() {
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server) + "/talk/ask.conf.jsp?t=" + System.currentTimeMillis() + "&uid=" + user.getUID2();
				response3 = myURL.get(url);
				if( response3.equals("error")) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(CONF);
			}
		}.start();
	}
	/**
	 * Expects sum, a URL-encoded HTML remark, and the prices and times arrays. If prices or times
	 * is missing, the exception fires before that field is assigned, so it stays null and submit
	 * reports a network error.
	 */
	public void Conf2() {
		try {
			JSONObject obj = new JSONObject(response3);
			String sum = obj.getString("sum");
			c_sum.setText( sum );
			// The remark is URL-decoded as UTF-8 here, then shown as HTML with clickable links.
			String remark = URLDecoder.decode(obj.getString("remark"), "UTF-8");
			prices = obj.getJSONArray("prices");
			times = obj.getJSONArray("times");
			showPrices();
			showTimes();
			c_remark.setText( Html.fromHtml(remark) );
			c_remark.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e) {
		}
	}
	/**
	 * Adds one Label per times entry, tagged with its index. The first entry is checked and
	 * becomes cur_time, matching select_time's default of 0. A parse error stops the loop but
	 * keeps the labels already added.
	 */
	public void showTimes() {
		JSONObject obj;
		Label label;
		try {
			for(int i=0; i<times.length(); i++) {
				label = new Label(context);
				obj = times.getJSONObject(i);
				label.setTag(i);
				label.setOnClickListener(click_time);
				String time = obj.getString("time");
				label.setText(time);
				c_times.addView(label);
				if( i == 0 ) {
					cur_time = label;
					cur_time.setChecked(true);
				}else {
					label.setChecked(false);
				}
			}
		} catch (JSONException e) {
		}
	}
	/**
	 * The first tier is checked and SelectPrice is called at once, so price and num hold tier 0's
	 * values before any tap, matching select_price's default of 0.
	 */
	public void showPrices() {
		JSONObject obj;
		PriceMenu pm;
		try {
			for(int i=0; i<prices.length(); i++) {
				obj = prices.getJSONObject(i);
				pm = new PriceMenu(context);
				pm.setText( obj.getString("price_text") , obj.getString("num_text") );
				flow_price.addView(pm);
				pm.setTag(i);
				pm.setOnClickListener(click_price);
				if( i == 0 ) {
					pm.setChecked(true);
					cur = pm;
					SelectPrice();
				}else {
					pm.setChecked(false);
				}
			}
		} catch (JSONException e) {
			
		}
	}
	public PriceMenu cur = null;
	/**
	 * Single selection: the old chip is unchecked before the tapped one. For example, tapping the
	 * third chip reads tag 2, sets select_price to 2, and loads prices[2]'s price and num.
	 */
	View.OnClickListener click_price = new View.OnClickListener() {
		public void onClick(View view) {
			if( cur != null) {
				cur.setChecked(false);
			}
			PriceMenu pm = (PriceMenu)view;
			cur = pm;
			pm.setChecked(true);
			// showPrices set the tag as an int index; it is turned back into one through its
			// string form.
			int select = Integer.parseInt( pm.getTag().toString() );
			select_price = select;
			SelectPrice();
		}
	};
	public Label cur_time = null;
	View.OnClickListener click_time = new View.OnClickListener() {
		public void onClick(View view) {
			if( cur_time != null) {
				cur_time.setChecked(false);
			}
			Label curr = (Label)view;
			cur_time = curr;
			curr.setChecked(true);
			// The tag is the index set in showTimes; SelectTime reads that entry's second value.
			int select = Integer.parseInt( curr.getTag().toString() );
			select_time = select;
			SelectTime();
		}
	};
	int select_price = 0;
	int select_time = 0;
	/**
	 * Copies price and num from prices[select_price]. On a missing key the earlier values stay.
	 */
	public void SelectPrice() {
		try {
			JSONObject obj = prices.getJSONObject(select_price);
			price = obj.getString("price");
			num = obj.getString("num");
		} catch (JSONException e) {
		}
	}
	int second = 0;
	/**
	 * Needs times to be non-null, which submit checks first. An empty times array makes the post
	 * carry second = 10000000.
	 */
	public void SelectTime() {
		if( times.length()>0 ) {
			try {
				JSONObject obj = times.getJSONObject(select_time);
				second = obj.getInt("second");
			} catch (JSONException e) {
			}
		}else {
			second = 10000000;
		}
	}
	/**
	 * "0" means no category was picked. Tapping a topic chip replaces it with that chip's type.
	 */
	String type = "0";
	/**
	 * Joins the invited uids with a trailing comma, for example "12,34,". It returns "" when no
	 * chip is shown.
	 */
	public String getUIDS() {
		String ret = "";
		for(int i=0; i<flow_nick.getChildCount(); i++) {
			NickView nick = (NickView)flow_nick.getChildAt(i);
			String uid = nick.getUID();
			ret += uid + ",";
		}
		return ret;
	}
	/**
	 * Runs only after the user confirms in Ask. It validates the input, builds the form map on the
	 * main thread and posts it on a worker thread. The ADD message then hands the reply to add2.
	 */
	public void submit() {
		if( prices == null || times == null ) {
			user.NetError();
			return;
		}
		// Re-reads both selections just before building the map, so the post reflects the chips
		// checked now.
		SelectTime();
		SelectPrice();
		// The category is required only once getTopicType2 has made the type row visible. If the
		// types never loaded, type "0" is posted.
		if( type.equals("0") && flow_type.getVisibility()==View.VISIBLE) {
			Alert.show(context, "请选择分类");
			return;
		}
		final String t = user.Request("title");
		final String c = user.Request("content");
		// Only the title is required; a null content is put into the map as it is.
		if(t == null) {
			Alert.show(context, "请填写标题");
			return;
		}
		// The loading popup is closed in add2 once the ADD message arrives.
		Pop.show(context,"loading","请稍后");
		String anon = user.Request("anon");
		final Map<String,String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("title", t);
		map.put("content", c);
		map.put("type", type);
		map.put("second", second+"");
		map.put("price", price);
		map.put("num", num);
		map.put("anon", anon);
		map.put("url",url);
		map.put("version_code",version_code+"");
		String uids = getUIDS();
		map.put("uids", uids);
		MyLog.show("version_code:" +version_code);
		new Thread() {
			public void run() {
				String server = context.getString(R.string.server) + "talk/add.jsp";
				response = myURL.post(server, map);
				MyLog.show("res:"+response);
				if( response.equals("error")) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(ADD);
			}
		}.start();
	}
	public void Ask() {
		final MsgDialog dlg = new MsgDialog(context, "温馨提示", "确定提问吗?", "", "取消", "确定");
		dlg.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String str) {
				if( str.equals("ok")) {
					dlg.dismiss();
					submit();
				}
			}
		};
		dlg.show();
	}
	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there and may
	 * touch views that the worker threads must not.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch( msg.what ) {
				case ADD:
					add2();
					break;
				case TYPE:
					getTopicType2();
					break;
				case CONF:
					Conf2();
					break;
				case -1:
					user.NetError();
					break;
			}
		}
	};
	public void getTopicType() {
		new Thread() {
			public void run() {
				// act is the running activity's simple class name, so the server gets
				// "AskPriceActivity".
				String server = context.getString(R.string.server) + "/talk/type.jsp?t=" + System.currentTimeMillis()
						+ "&act=" + context.getClass().getSimpleName();
				response2 = myURL.get(server);
				if( response2.equals("error")) {
					handler.sendEmptyMessage(-1);
					return;
				}
				handler.sendEmptyMessage(TYPE);
			}
		}.start();
	}
	/**
	 * Single selection among topic chips; the chosen chip's type string becomes the posted
	 * category.
	 */
	View.OnClickListener click_topic = new View.OnClickListener() {
		public void onClick(View view) {
			if( cur_topic != null )
				cur_topic.setChecked(false);
			ReportTextView temp = (ReportTextView)view;
			cur_topic = temp;
			temp.setChecked(true);
			type = cur_topic.type;
		}
	};
	public ReportTextView cur_topic = null;
	/**
	 * An empty reply leaves the type title and row hidden, which also turns off submit's category
	 * check. Otherwise one ReportTextView per {name, type} entry is inflated and made clickable.
	 */
	public void getTopicType2() {
		if( response2.equals("")) {
			return;
		}
		findViewById(R.id.type_title).setVisibility(View.VISIBLE);
		flow_type.setVisibility(View.VISIBLE);
		ReportTextView toptic;
		JSONObject obj;
		JSONArray array;
		try {
			array = new JSONArray(response2);
			for(int i=0; i<array.length(); i++) {
				toptic =  (ReportTextView)LayoutInflater.from(context).inflate(R.layout.report_text_one,null);
				obj = array.getJSONObject(i);
				toptic.setText( obj.getString("name"));
				toptic.type = obj.getString("type");
				flow_type.addView(toptic);
				toptic.setOnClickListener(click_topic);
			}
		} catch (JSONException e) {
		}
	}
	/**
	 * Reads res and text from the reply. If parsing fails, res stays "" and the else branch shows
	 * an alert with whatever text was parsed. "less" opens the top-up dialog. "ok" closes the
	 * static AskActivity if set, finishes this screen, and posts a refresh event.
	 */
	public void add2() {
		String res = "";
		String text = "";
		Pop.close();
		try {
			JSONObject obj = new JSONObject(response);
			res = obj.getString("res");
			text = obj.getString("text");
		} catch (JSONException e) {
			MyLog.show("error:"+e.toString());
		}
		if( res.equals("less")) {
			Less(text);
			return;
		}
		if( res.equals("ok") ){
			if( AskActivity != null ) {
				AskActivity.close();
			}
			finish();
			// Builds a single-quoted JSON string; for uid "12" the posted event is
			// {'uid':'12','type':'refresh'}.
			String json = "{'uid':'"+uid+"',";
			json += "'type':'refresh'";
			json += "}";
			EventBus.getDefault().post(json);
			user.setCookie("title", null);
			user.setCookie("content", null);
			MyToast.show2(context, "发布成功");
		}else {
			Alert.show(context, text);
		}
	}

	/**
	 * Routes clicks by view id: the title button asks for confirmation, c_pay opens the payment
	 * screen, add_nick opens the user picker.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.title_button:
				Ask();
				break;
			case R.id.c_pay:
				context.startActivity( new Intent(context, PayActivity.class) );
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				break;
			case R.id.add_nick:
				AskSomeActivity();
				break;
		}
	}
	/**
	 * Shows the server's text with a button that opens PayActivity when chosen.
	 */
	public void Less(String text) {
		if( context == null ) {
			return;
		}
		MsgDialog dlg = new MsgDialog(context,"",text,"取消","去充值");
		dlg.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String str) {
				if( str.equals("ok")) {
					context.startActivity( new Intent(context, PayActivity.class) );
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			}
		};
		dlg.show();
	}
	/**
	 * Shared static reference; add2 closes it on a successful post only when it is non-null.
	 */
	public static AskActivity AskActivity;
}
