/*
 * Shows and edits a user's basic profile. onCreate starts two background fetches: one for the
 * user's current values and one for the job and province option lists. Each worker thread posts
 * its outcome to the handler, which parses it on the UI thread into shared string fields. Tapping
 * a row opens a wheel picker or InputActivity; pickers write the choice into those fields, update
 * the row label and call save(), which posts all editable fields together. Returning from
 * InputActivity refetches the profile so its edits appear.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.WheelDialog;
import com.list.Head;
import com.my.Load;
import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Menu;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class FileBasicActivity extends MyActivity {

	Context context;
	User user;
	Head head;
	LinearLayout container;
	WheelDialog dlg;
	SwipeRefreshLayout refresh;
	ScrollView scrollview;

	Menu file_nick, file_gender, file_birthday, file_address, file_job,
			file_degree, file_marriage, file_introduce;

	/**
	 * url is built once in onCreate, so every pull-to-refresh reuses the same t timestamp.
	 */
	String sid, uid, url = "", response;
	String nick = "", gender = "", year = "", month = "", day = "", year2 = "",
			month2 = "", day2 = "", animal = "", star = "", province = "",
			city = "", pid = "", cid = "", height = "", job1 = "", job2 = "",
			degree = "", salary = "", marriage = "", introduce = "",
			qq = "" ,read = "";
	boolean change = false;
	/**
	 * True only while showInfo recomputes zodiac and sign from loaded data, so getAnimalStar does
	 * not post those values straight back.
	 */
	boolean signOnly = false;

	String response2;
	String role = "";
	/**
	 * Together with role "angel", a value of 1 or more blocks nick and gender edits; before the
	 * profile parses, role is empty and the check passes.
	 */
	int level_angel;
	/**
	 * Only the first getInfo shows the blocking Load spinner; later calls rely on the swipe
	 * indicator.
	 */
	boolean first = true;

	/**
	 * The codes sent by the worker threads; -1 is shared by all three network calls to signal
	 * failure.
	 */
	static final int INFO = 1, DATA = 2, SAVE = 3;
	/**
	 * Raw option strings from data.jsp, handed unchanged to WheelDialog.setData; empty until the
	 * DATA message has been handled.
	 */
	String jobs = "", provinces = "";

	/**
	 * Receives results posted from background threads, so the UI and field updates run on the main
	 * thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Stops both loading indicators regardless of which request failed, then lets User
			// report the network error.
			case -1:
				refresh.setRefreshing(false);
				Load.close();
				user.NetError();
				break;
			case INFO:
				showInfo();
				break;
			case DATA:
				getData2();
				break;
			case SAVE:
				Load.close();
				MyToast.show(context, "保存成功");
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_basic);

		context = this;
		user = new User(this);
		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);

		file_nick = (Menu) findViewById(R.id.file_nick);
		file_gender = (Menu) findViewById(R.id.file_gender);
		file_birthday = (Menu) findViewById(R.id.file_birthday);
		file_address = (Menu) findViewById(R.id.file_address);
		file_job = (Menu) findViewById(R.id.file_job);
		file_degree = (Menu) findViewById(R.id.file_degree);
		file_marriage = (Menu) findViewById(R.id.file_marriage);
		file_introduce = (Menu) findViewById(R.id.file_introduce);

		
		sid = user.getSID();
		uid = user.getUID();
		url = getString(R.string.server) +  "file/basic.get.jsp?uid=" + uid + "&t="
				+ System.currentTimeMillis();

		
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getInfo();
			}
		});
		
		// Both requests run concurrently and may finish in either order; the pickers only get
		// options once getData2 has run.
		getInfo();// 获取信息
		getData();// 获取数据

		

	}

	public void PickGender() {
		if (role.equals("angel") && level_angel >= 1) {
			MyToast.show(context, "对不起 倾听者不能修改性别");
			return;
		}

		dlg = new WheelDialog(context, "gender", "性别", "取消", "确定");
		dlg.show();
		dlg.setNum(1);
		dlg.setData( "男,女");

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {

				if (w1.indexOf("男") != -1)
					gender = "boy";
				else
					gender = "girl";
				file_gender.setText(w1);

				save();
			}
		};
		dlg.SetListener(listener);

	}

	public void PickYear() {
		// The list starts 18 years before the current year and goes back 70 more. For a current
		// year Y it holds 71 entries, from Y-18 down to Y-88, each suffixed with 年.
		int y = Calendar.getInstance().get(Calendar.YEAR) - 18;

		String years = y + "年";
		for (int i = y - 1; i >= y - 70; i--)
			years += "," + i + "年";

		dlg = new WheelDialog(context, "date", "出生日期", "取消", "确定");
		dlg.show();
		dlg.setNum(3);
		dlg.setData(years);

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {
				// Suffixes are stripped so the fields hold bare numbers, as the server data and
				// getAnimalStar's integer parsing expect, e.g. "1990年" becomes "1990".
				year = w1.replace("年", "");
				month = w2.replace("月", "");
				day = w3.replace("日", "");
				getAnimalStar();
			}
		};
		dlg.SetListener(listener);

	}

	public void PickProvince() {
		dlg = new WheelDialog(context, "address", "选择地址", "取消", "确定");
		dlg.show();
		dlg.setNum(2);
		dlg.setData(provinces);

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {
				province = w1;
				city = w2;
				
				file_address.setText(province + " " + city);
				save();

			}
		};
		dlg.SetListener(listener);

	}

	public void PickJob() {
		dlg = new WheelDialog(context, "job", "选择职业", "取消", "确定");
		dlg.show();
		dlg.setNum(2);
		dlg.setData(jobs);

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {
				// The option text 自己输入 switches to free text entry instead of a wheel choice; only
				// that branch skips save().
				if (w1.indexOf("自己输入") == -1) {
					job1 = w1;
					job2 = w2;

					file_job.setText(job1 + " " + job2);
					save();
				} else {
					Intent intent = new Intent(context, InputActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("item", "job");
					intent.putExtras(bundle);
					// InputActivity saves the value itself; onActivityResult ignores this request
					// code and simply refetches.
					startActivityForResult(intent, 9);
					((Activity) context).overridePendingTransition(
							R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			}
		};
		dlg.SetListener(listener);

	}

	public void getAnimalStar() {

		file_birthday.setText(year + "年" + month + "月" + day + "日");

		// 生肖
		String A[] = new String[] { "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊",
				"猴", "鸡", "狗", "猪" };
		int n = Integer.valueOf(year);
		// The remainder indexes the twelve-animal cycle counted from 1900, e.g. 1990 gives 90 % 12
		// = 6, the seventh entry.
		n = (n - 1900) % 12;
		animal = A[n];

		// 星座
		int c = Integer.valueOf(Integer.valueOf(month) * 100) + Integer.valueOf(day);

		// c packs month and day as month*100+day, e.g. April 5 gives 405, which falls in the first
		// range; the ranges do not overlap, so at most one assignment applies.
		if (c >= 321 && c <= 419)
			star = "白羊座";
		if (c >= 420 && c <= 520)
			star = "金牛座";
		if (c >= 521 && c <= 621)
			star = "双子座";
		if (c >= 622 && c <= 722)
			star = "巨蟹座";
		if (c >= 723 && c <= 822)
			star = "狮子座";
		if (c >= 823 && c <= 922)
			star = "处女座";
		if (c >= 923 && c <= 1023)
			star = "天秤座";
		if (c >= 1024 && c <= 1122)
			star = "天蝎座";
		if (c >= 1123 && c <= 1221)
			star = "射手座";
		// This range wraps across the year end, so it uses || to match both late December (1222
		// and up) and early January (119 and below).
		if (c >= 1222 || c <= 119)
			star = "魔蝎座";
		if (c >= 120 && c <= 218)
			star = "水瓶座";
		if (c >= 219 && c <= 320)
			star = "双鱼座";

		if (!signOnly)
			save();
	}

	public void PickDegree() {
		dlg = new WheelDialog(context, "", "学历", "取消", "确定");
		dlg.show();
		dlg.setNum(1);
		dlg.setData("小学,初中,高中,技校,中专,大专,本科,硕士,博士,博士后");

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {
				degree = w1;
				file_degree.setText(degree);

				save();
			}
		};
		dlg.SetListener(listener);

	}

	public void PickMarriage() {
		dlg = new WheelDialog(context, "", "感情状况", "取消", "确定");
		dlg.show();
		dlg.setNum(1);
		dlg.setData("单身,恋爱中,已婚,保密");

		WheelDialog.WheelDialogListener listener = new WheelDialog.WheelDialogListener() {
			@Override
			public void Select(String w1, String w2, String w3) {
				marriage = w1;
				file_marriage.setText(marriage);

				save();
			}
		};
		dlg.SetListener(listener);

	}

	public void getInfo() {
		if(first)
			Load.show(context);
		// Cleared on the first call, so refreshes and refetches after InputActivity show no
		// spinner.
		first = false ;
		new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				// myURL.get reports a failed request as the literal string "error", which is
				// checked before any parsing.
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(INFO);
			}
		}.start();
	}

	public void showInfo() {

		refresh.setRefreshing(false);
		Load.close();
		// Set only after every field has parsed, so a failed first load leaves it unset; fields
		// that fail to parse keep their previous values.
		try {
			JSONObject object = new JSONObject(response);
			nick = object.getString("nick");
			gender = object.getString("gender");
			year = object.getString("year");
			month = object.getString("month");
			day = object.getString("day");
			province = object.getString("province");
			city = object.getString("city");
			job1 = object.getString("job1");
			job2 = object.getString("job2");
			degree = object.getString("degree");
			marriage = object.getString("marriage");
			introduce = object.getString("introduce");
			// The server sends introduce URL-encoded, so it is decoded before it is stored.
			introduce = URLDecoder.decode(introduce, "UTF-8");
			
			role = object.getString("role");
			level_angel = object.getInt("level_angel");
			read = "ok" ;
			// Zodiac and sign are derived only when all three birthday parts are present, since
			// getAnimalStar parses them as integers.
			if (!year.equals("") && !month.equals("") && !day.equals("")) {
				signOnly = true;
				getAnimalStar();
				signOnly = false;
			}

		} catch (JSONException e) {
			e.toString();
		} catch (UnsupportedEncodingException e) {

		}

		// Labels are set from the fields even if parsing failed, so they show whatever values the
		// fields held before.
		file_nick.setText(nick);

		// 男生女生
		if (gender.equals("girl"))
			file_gender.setText("女");
		else if (gender.equals("boy"))
			file_gender.setText("男");
		else
			file_gender.setText(gender);

		// 生日
		file_birthday.setText(year + "年" + month + "月" + day + "日");

		// 地址
		file_address.setText(province + " " + city);

		// 职业
		file_job.setText(job1 + " " + job2);

		// 学历
		file_degree.setText(degree);

		// 感情
		file_marriage.setText(marriage);

		// 没有填写的选项 标为 点击设置
		int color = getResources().getColor(R.color.red);

		// Only the second job level is checked, so a filled first level with an empty second still
		// reads as unset.
		if (job2.equals(""))
			file_job.setText("点击设置", color);
		if (degree.equals(""))
			file_degree.setText("点击设置", color);
		if (marriage.equals(""))
			file_marriage.setText("点击设置", color);
		// An address counts as set only when both province and city are non-empty.
		if (province.equals("") || city.equals(""))
			file_address.setText("点击设置", color);
		if (year.equals("") || month.equals("") || day.equals(""))
			file_birthday.setText("点击设置", color);
		

	}

	public void getData() {
		Load.show(context);
		new Thread() {
			@Override
			public void run() {
				response2 = myURL.get(getString(R.string.server) +  "file/data.jsp?t="
						+ System.currentTimeMillis());
				if (response2.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(DATA);
			}
		}.start();
	}

	public void getData2() {

		try {
			// On a parse error, jobs and provinces keep their previous values, empty on first
			// load, and the pickers open with no options.
			JSONObject object = new JSONObject(response2);
			jobs = object.getString("jobs");
			provinces = object.getString("provinces");
		} catch (JSONException e) {

		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
			save();
			break;
		case R.id.file_nick:
			PickNick();
			break;
		case R.id.file_gender:
			PickGender();
			break;
		case R.id.file_birthday:
			PickYear();
			break;
		case R.id.file_address:
			PickProvince();
			break;
		case R.id.file_degree:
			PickDegree();
			break;
		case R.id.file_job:
			PickJob();
			break;
		case R.id.file_marriage:
			PickMarriage();
			break;
		

		}

	}

	public void save() {
		Load.show(context);
		
		// read becomes "ok" only in showInfo, so nothing is posted before a profile response has
		// fully parsed.
		if( ! read.equals("ok"))
			return ;
		
		new Thread() {
			@Override
			public void run() {
				// Values are read from the shared fields when the thread runs; nick and introduce
				// are not part of this request.
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", sid);
				params.put("gender", gender);
				params.put("year", year);
				params.put("month", month);
				params.put("day", day);
				params.put("animal", animal);
				params.put("star", star);
				params.put("province", province);
				params.put("city", city);
				params.put("job1", job1);
				params.put("job2", job2);
				params.put("degree", degree);
				params.put("marriage", marriage);

				String urlS = getString(R.string.server) +  "file/basic.set.jsp";
				String result = myURL.post(urlS, params);
				if (result.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(SAVE);

			};
		}.start();

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Refetches the profile whatever the request or result code, so edits made in
		// InputActivity show up here.
		getInfo();// 获取信息

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void PickNick() {
		// Same role gate as PickGender: listeners with angel level 1 or above cannot change their
		// nickname.
		if (role.equals("angel") && level_angel >= 1) {
			MyToast.show(context, "对不起 倾听者不能修改昵称");
			return;
		}

		Intent intent = new Intent(context, InputActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("item", "nick");
		intent.putExtras(bundle);
		startActivityForResult(intent, 9);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);

	}
}
