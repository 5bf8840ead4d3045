/*
 * Runs the app's main screen: five bottom tabs, each backed by a fragment that is created on first
 * selection and afterwards only hidden or shown inside one container. While started, it receives
 * string events through EventBus. Those carrying JSON update the unread-letter badge, the call
 * float window and message popups, or force a logout when another device signs in. At creation it
 * reads startup data to either run an app update or, for logged-in "angel" users, fetch a settings
 * check on a worker thread. That worker hands its result back through the handler to Set2 on the
 * main thread.
 */
package com.jalvinor.qingsu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.chat.ChatBill;
import com.chat.ChatRecord;
import com.chat.ChatService;
import com.chat.Ping;
import com.dialog.MsgDialog;
import com.dialog.MyDialog;
import com.calnozo.Mqtt;
import com.calnozo.MqttLog;
import com.like.im.ServiceUtils;
import com.ralvatia.MsgFloat;
import com.ralvatia.MsgNotice;
import com.my.Load;
import com.my.Pop;
import com.set.Power;
import com.set.SetURL;
import com.almefen.MyPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.Action;
import tools.App;
import tools.BadgeUtil;
import tools.BarUtils;
import tools.Click;
import tools.DownloadBar;
import tools.FloatWindow;
import tools.LoginPhone;
import tools.MyLog;
import tools.MyToast;
import tools.Refresh;
import tools.Say;
import tools.Tab;
import tools.Update;
import tools.User;
import tools.myURL;

public class MainPage extends AppCompatActivity {

	/**
	 * Points at the most recently created instance; assigned in onCreate and finished by
	 * Login_Other2 together with the current activity.
	 */
	public static MainPage MainPage;

	LettersFragment letter_fragment;
	HallFragment hall_fragment;
	TalkFragment talk_fragment;
	FeedFragment feed_fragment;
	HomeFragment home_fragment;
	FloatWindow floatWindow;
	LoginPhone loginPhone;
	ChatRecord chatRecord;
	TextView main_letter_num;

	/**
	 * response is shared: check stores startup data here, the Set worker thread overwrites it with
	 * the server reply, and Set2 parses it after message 2 arrives.
	 */
	String response="",sid="",uid="";
	String state="",angel="",update="";
	String[] tabNames;
	Context context;
	User user;
	/**
	 * Time of the last back press in whole seconds; starting at 0 means the first press always
	 * just shows the exit hint.
	 */
	long second=0;
	/**
	 * cur is the highlighted tab index (-1 until the first showTab); page_id is the view id of the
	 * visible tab; select is handed to the talk fragment when nonzero.
	 */
	int cur = -1,page_id,select =0;
	/**
	 * Filled by initTabs in the same order as tabNames, so an index means the same tab in both
	 * arrays.
	 */
	ImageView[] icons = new ImageView[5];
	String action_ok="",action_cancel="";
	/**
	 * True while a showMsg dialog is open, so a second show_msg event is dropped until a button
	 * resets it.
	 */
	boolean show=false;
	public static DownloadBar downloadBar;
	public static int x = 2200, y = 200;

	/**
	 * Only what == 2 is acted on; it arrives after Set's request returned something other than
	 * "error", and Set2 then parses response on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage ( Message msg) {
			switch ( msg.what) {
			case 2:
				Set2();
				break;
			default:
			}
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate ( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_page);
		context = this;
		Act.getInstance(this).init();
		user = new User(context);
		MainPage = this;
		main_letter_num = findViewById(R.id.main_letter_num);
		chatRecord = new ChatRecord(context);
		loginPhone = new LoginPhone(context);
		// The order fixes the tab indexes 0 to 4 used by showTab, and each name builds the
		// resource names "<name>_icon" (view id), "<name>" (normal drawable) and "<name>2"
		// (selected drawable).
		tabNames = new String[] {"main_hall","main_feed","main_talk","main_letter","main_home"};
		initTabs();
		if (user.Request("select") != null) {
			// A stored value that is not an integer makes parseInt throw NumberFormatException
			// here.
			select = Integer.parseInt(user.Request("select"));
		}
		// Opens the tab named by the intent's "id" extra, falling back to the hall tab.
		setTab(getID());
		BarUtils.setBarMainPage(this);
		check();

		user=new User(context);
		sid = user.getSID2();
		uid = user.getUID2();

		//使用空的虚拟机策略
		if (Build.VERSION.SDK_INT >= 24 ) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.VmPolicy policy = builder.build();
			// A freshly built VmPolicy enables no detections, so it replaces any VM-level
			// StrictMode checks with none.
			StrictMode.setVmPolicy(policy);
		}


		WindowManager windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Worked example: width 1080 px at density 3 gives x = 1080 − 243 = 837 and y = 141.
		x = windowManager.getDefaultDisplay().getWidth();
		x -= dip2px(81);
		y = dip2px(47);
		downloadBar = new DownloadBar(context);
	}
	//更新底部消息
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getMessage ( String message) {
		// "home" stops voice playback in the talk tab before any other handling.
		if (message.equals("home")) {
			if (talk_fragment != null) {
				talk_fragment.answer_fragment.StopVoice();
			}
		}
		MyLog.show("message:" + message);
		// Messages shorter than 30 characters are plain signals, not JSON, so parsing stops here.
		if(message.length() < 30) return;

		// The float window is created or repositioned before parsing because the float_window
		// branch below uses it.
		if (floatWindow == null) {
			floatWindow = new FloatWindow(context);
		} else {
			floatWindow.setPos();
		}
		try {
			JSONObject object = new JSONObject(message);
			String type = object.getString("type");

			if (type.equals("check_mqtt")) {
				String aid = user.getAid();
				String key_mqtt = object.getString("key_mqtt");
				// A key_mqtt different from this device's id means the account is active on
				// another phone, which triggers the forced logout.
				if (!key_mqtt.equals(aid)) {
					MyLog.show("login_other:  key_mqtt:" + key_mqtt + " android_id:" + aid);
					user.getUID2();
					user.getCookie2("role");
					MqttLog.getInstance(context).log2("login_other: key_mqtt:" + key_mqtt + " android_id:" + aid + "-MainPage");
					Login_Other();
				}
			}
			//新消息
			if (type.equals("new_letter")) {
				String new_msg = object.getString("new_msg");
				// A non-numeric new_msg throws NumberFormatException, which the JSONException
				// catch below does not handle.
				if (Integer.parseInt(new_msg) == 0) {
					main_letter_num.setVisibility(View.GONE);
				} else {
					main_letter_num.setVisibility(View.VISIBLE);
					main_letter_num.setText(new_msg);
				}
			}
			if (type.equals("title_notice")) {
				object.getString("title_notice");
				object.getString("action_notice");
				object.getString("notice_id");
			}
			if (type.equals("show_msg")) {
				showMsg(message);
			}
			if (type.equals("msg-time-act")) {
				if (letter_fragment != null) {
					letter_fragment.Refresh();
				}
			}
			if (type.equals("refresh")) {
				Refresh.getInstance(context).New();
				if (letter_fragment != null) {
					letter_fragment.Refresh();
				}
			}
			if (type.equals("refresh-talk")) {
				finish();
			}

			if (type.equals("msg")) {
				String item = "";
				if(object.has("item")) item=object.getString("item");

				// Popups are suppressed while the letter tab is visible, except for visit, talk
				// and ask items; talk and ask pass 30000 to MsgFloat instead of 10000.
				if(page_id!=R.id.main_letter||item.equals("visit")||item.equals("talk")||item.equals("ask")) {
					int i2=10000;
					if(item.equals("talk")||item.equals("ask"))i2=30000;
					MsgFloat.getInstance(context).show(context, object.getString("uid"),
							object.getString("head"), object.getString("title"), object.getString("content"), i2);
					if(item.equals("ask")){
						if (talk_fragment != null) {
							talk_fragment.Refresh();
						}
					}
				}
			}
			if (type.equals("msg-time")) {
				if(letter_fragment!=null){
					letter_fragment.MsgTime(message);
				}
			}
			if (type.equals("float_window")) {

				// These locals shadow the fields of the same names; second is only used as the
				// displayed text for the "chat" state.
				String state = object.getString("state");
				String second = object.getString("second");
				if(state.equals("chat")) floatWindow.show(second);
				if(state.equals("finish")) floatWindow.close();
				if(state.equals("call")) floatWindow.show("正在呼叫");
				if(state.equals("ring")) floatWindow.show("等待接听");
				if(state.equals("recall")) floatWindow.show("重连中");
				if(state.equals("wait")) floatWindow.show("等待重连");

			}
		} catch (JSONException e) {
			// Any missing key or malformed JSON only shows the exception text as a toast.
			MyToast.show(context, e.toString());
		}
	}

	@Override
	public void onStart ( ) {
		//隐藏badge
		BadgeUtil.hide(context);
		user.setCookie("mqtt_stop",null);
			MsgNotice.getInstance(context).clear();
		if(downloadBar!=null) downloadBar.Time();
		Click.getInstance(this).Get();
		ChatBill.getInstance(context).upload();
		MqttLog.getInstance(context).upload();
		ServiceUtils.getInstance(context).setKeep(true);
		if (floatWindow == null) {
			floatWindow = new FloatWindow(context);
		} else {
			floatWindow.setPos();
		}

		// Registering here and unregistering in onStop means events are delivered only while the
		// activity is started.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		if(floatWindow==null){
			floatWindow=new FloatWindow(context);
		}
		else{
			floatWindow.setPos();
		}
		Refresh.getInstance(context).Check();
		// A UID of "0" means no user is logged in, so the new-message and new-talk refreshes are
		// skipped.
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).New();
		}
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).NewTalk();
		}
		super.onStart();
	}

	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event) {
		// Repeat count 0 ignores auto-repeats from a held key; the press is consumed by returning
		// true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			long second2 = System.currentTimeMillis() / 1000;
			//单位为秒
			long time = second2 - second;
			second = second2;
			// Seconds are truncated, so the real gap can be just under 3 s: a press at 100.9 s
			// stores 100, one at 102.95 s gives 102 − 100 = 2 and exits.
			if (time <= 2) {
				MyToast.close();
				Back();
			} else {
				MyToast.show(context, "再点一次 退出程序");
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetTextI18n")
	public void check ( ) {

		String data = user.Request("data");

		// No stored data means nothing to check; the string "error" means the startup request
		// failed.
		if (data == null) {
			return;
		}
		response = data;
		if (data.equals("error")) {
			MyToast.show(context, "网络连接错误");
			return;
		}
		try {
			JSONObject object = new JSONObject(data);
			state = object.getString("state");
			update = object.getString("update");
			String ping = object.getString("ping");
			if(ping==null){
				ping="";
			}
			// Only ping strings longer than 10 characters are passed on to Ping.
			if (ping.length() > 10) {
				Ping.getInstance(context).check(ping);
			}
		} catch (JSONException ignored) {
		}

		// If parsing failed before update was read, update keeps its previous value (initially
		// ""), which leads to Set rather than Update.
		if (update.equals("yes")) {
			Update();
		} else {
			Set();
		}
	}

	public void Back ( ) {
		// During an active chat the app moves to the background instead of closing.
		if(ChatService.state.equals("chat")){
			MyToast.show(context,"正在聊天");
			this.moveTaskToBack(false);
			return;
		}

		String role = user.getCookie("role");
		if(role==null){
			role="user";
		}

		// Angels go through Keep, which leaves the services and the MQTT connection running; other
		// roles go through Exit, which stops both.
		if (role.equals("angel")) {
			Keep();
		} else {
			Exit();
		}
	}

	public void Set ( ) {

		// Only logged-in users with role "angel" reach the network check below.
		if(user.getUID2().equals("0")){
			return;
		}
		String role = user.getCookie("role");
		if (role == null) {
			role = "user";
		}

		if(!role.equals("angel")){
			return;
		}


		if(role.equals("user")){
			return;
		}

		String url = new SetURL (context).getURL() + "&act=check";

		MyLog.show("set:"+url);
		MyLog.show("set:role:"+role+"-uid:"+uid);

		Thread thread = new Thread() {

			@Override
			public void run ( ) {
				// Runs off the main thread; the handler moves the result back to the main thread
				// for Set2.
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		};
		thread.start();
	}

	public void Set2 ( ) {
		try {
			JSONObject object = new JSONObject(response);
			String set = object.getString("set");
			String text = object.getString("text");
			// set equal to "no" asks the user to open settings with the server's text; any other
			// value runs the power check. JSON errors are ignored silently.
			if (set.equals("no")) {
				AskSet(text);
			} else {
				Power.getInstance(context).check();
			}
		} catch (JSONException ignored) {
		}
	}

	public void AskSet ( String text) {
		//询问设置
		MsgDialog dialog = new MsgDialog(context, "提示", text, "", "", "去设置");
		dialog.setTouch(false);

		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select ( String action) {
				// Only the "ok" action opens SetActivity; other actions just close the dialog.
				if (action.equals("ok")) {
					Intent intent = new Intent(context, SetActivity.class);
					Bundle extra = new Bundle();
					intent.putExtras(extra);
					context.startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			}
		};
		dialog.show();
	}

	public void Login_Other ( ) {
		// Clears the session cookies and stops MQTT and services before the dialog, so the old
		// session is already gone even before the user confirms.
		user.setCookie("sid", null);
		user.setCookie("uid", null);
		user.setCookie("role", null);
		user.setCookie("gender", null);
		user.setCookie("new_letter", null);
		Mqtt.getInstance(context).close();
		ServiceUtils.getInstance(context).ForceStopAllService();
		MyDialog dialog = new MyDialog(context, "账号登录", "您的账号在其他手机登录了", "", "确定");

		dialog.setBackAble(false);
		dialog.setTouch(false);

		dialog.listener = new MyDialog.MyDialogListener() {
			@Override
			public void Select ( String action) {
				if (action.equals("ok")) {
					// Confirming repeats the cleanup, opens LoginActivity and finishes this
					// screen.
					Login_Other2();
				}
			}
		};
		dialog.show();
	}

	public void Login_Other2 ( ) {
		user.setCookie("sid", null);
		user.setCookie("uid", null);
		user.setCookie("role", null);
		user.setCookie("gender", null);
		user.setCookie("new_letter", null);
		Mqtt.getInstance(context).close();
		ServiceUtils.getInstance(context).ForceStopAllService();
		Intent intent = new Intent(context, LoginActivity.class);
		Bundle extra = new Bundle();
		intent.putExtras(extra);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		finish();
		// Also finishes the instance held in the static field, which may be a different MainPage
		// than this one.
		if (MainPage != null) {
			MainPage.finish();
		}
	}

	public void showMsg ( String message) {

		// show is set only after dialog.show(), and either button clears it.
		if (show) {
			return;
		}
		String title = "";
		String content = "";
		String text_cancel = "";
		String text_ok = "";
		try {
			JSONObject object = new JSONObject(message);
			title = object.getString("title");
			content = object.getString("content");
			text_cancel = object.getString("text_cancel");
			text_ok = object.getString("text_ok");
			// Stored in fields because the dialog listener runs later and reads them from there;
			// an empty action means no follow-up.
			action_cancel = object.getString("action_cancel");
			action_ok = object.getString("action_ok");
		} catch (JSONException e) {
			MyLog.show("show_msg:" + e);
			// Any missing key aborts without showing a dialog and leaves show unchanged.
			return;
		}

		MsgDialog dialog = new MsgDialog(context, title, content, text_cancel, text_ok);

		dialog.setTouch(false);
		dialog.setBackAble(false);
		Tab.POP=true;
		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select ( String action) {
				Action action1 = new Action(context);
				if (action.equals("ok")) {
					show = false;
					Refresh.getInstance(context).NewsRead();
					if (!action_ok.equals("")) {
						action1.Do(action_ok);
					}
				}

				if (action.equals("cancel")) {
					if (!action_cancel.equals("")) {
						action1.Do(action_cancel);
					}
					show = false;
				}
			}
		};
		dialog.show();
		show = true;
	}

	/**
	 * Full shutdown: services and MQTT are stopped before every activity is closed.
	 */
	public void Exit ( ) {
		ServiceUtils.getInstance(context).ForceStopAllService();
		Mqtt.getInstance(context).close();
		Glide.get(context).clearMemory();
		finish();
		App.getInstance().closeAllActivity();
	}

	/**
	 * Like Exit, but background services and MQTT stay running.
	 */
	public void Keep ( ) {
		Glide.get(context).clearMemory();
		finish();
		App.getInstance().closeAllActivity();
	}

	public void showSetBtn ( ) {
		if (home_fragment != null) {
			home_fragment.showSetBtn();
		}
	}

	public boolean IFLogin ( ) {
		// Before onCreate has set context it reports logged in; otherwise a UID of "0" opens the
		// login screen and returns false.
		if (context == null) {
			return true;
		}
		if (user.getUID2().equals("0")) {
			Intent intent = new Intent(context, LoginActivity.class);
			context.startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			return false;
		}
		return true;
	}

	public void Update ( ) {
		Update up = new Update(context);
		up.Get();
	}

	public int dip2px ( float dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 81 dp at density 2.75 gives 222.75 + 0.5 =
		// 223.25, cast to 223.
		return (int) (dip * density + 0.5f);
	}

	public int getID ( ) {
		Activity activity = (Activity) context;
		Intent intent1 = activity.getIntent();
		Bundle data = intent1.getExtras();
		int id = 0;
		if (data != null) {
			id = data.getInt("id");
		}
		// getInt returns 0 for a missing key, so a missing or zero id falls back to the hall tab.
		if (id == 0) {
			id = R.id.main_hall;
		}
		return id;
	}

	public void initTabs ( ) {
		String package_name = context.getApplicationInfo().packageName;
		for (int i = 0; i < tabNames.length; i++) {
			int resID = context.getResources().getIdentifier(tabNames[i] + "_icon", "id", package_name);
			icons[i] = findViewById(resID);
		}
	}

	public void showTab ( int Tab) {
		// Selecting the already highlighted tab changes nothing.
		if (Tab == cur) {
			return;
		}
		String package_name = context.getApplicationInfo().packageName;
		if (cur != -1) {
			// Example: moving from tab 0 to 2 resets main_hall_icon to drawable main_hall and sets
			// main_talk_icon to main_talk2.
			int curID = context.getResources().getIdentifier(tabNames[cur], "drawable", package_name);
			icons[cur].setImageResource(curID);
		}
		int currID = context.getResources().getIdentifier(tabNames[Tab] + "2", "drawable", package_name);
		icons[Tab].setImageResource(currID);
		cur = Tab;
	}

	public void onClick ( View v) {
		switch (v.getId()) {
		case R.id.main_home:
		case R.id.main_hall:
		case R.id.main_talk:
		case R.id.main_letter:
		case R.id.main_feed:
			// Every tab click also refreshes the new-message count; the talk refresh needs a
			// logged-in user.
			setTab(v.getId());
			Refresh.getInstance(context).New();
			if (!user.getUID2().equals("0")) {
				Refresh.getInstance(context).NewTalk();
			}
			break;
		}
	}

	private void hideFragments ( FragmentTransaction transaction) {
		if (hall_fragment != null) {
			transaction.hide(hall_fragment);
		}
		if (feed_fragment != null) {
			transaction.hide(feed_fragment);
		}
		if (talk_fragment != null) {
			transaction.hide(talk_fragment);
		}
		if (letter_fragment != null) {
			transaction.hide(letter_fragment);
		}
		if (home_fragment != null) {
			transaction.hide(home_fragment);
		}
	}

	public void setTab ( int id) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// All existing fragments are hidden first, so exactly the chosen one ends up visible after
		// commit.
		hideFragments(transaction);
		page_id=id;
		switch (id) {
		case R.id.main_hall:
			showTab(0);
			if (hall_fragment == null) {
				hall_fragment = new HallFragment();
				transaction.add(R.id.content, hall_fragment);
			} else {
				transaction.show(hall_fragment);
			}
			// The hall and home fragments refresh every time they are selected; feed and letter do
			// not.
			if(hall_fragment!=null){
				hall_fragment.Refresh();
			}
			break;
		case R.id.main_feed:
			showTab(1);
			if (feed_fragment == null) {
				feed_fragment = new FeedFragment();
				transaction.add(R.id.content, feed_fragment);
			} else {
				transaction.show(feed_fragment);
			}
			break;
		case R.id.main_talk:
			showTab(2);
			if (talk_fragment == null) {
				talk_fragment = new TalkFragment();
				transaction.add(R.id.content, talk_fragment);
			} else {
				transaction.show(talk_fragment);
			}
			// A nonzero select from the stored request is applied on every visit to the talk tab.
			if (select != 0) {
				talk_fragment.select = select;
			}
			if(talk_fragment!=null){
				talk_fragment.Refresh();
			}
			BarUtils.setStatusColor(this,"black");
			break;
		case R.id.main_letter:
			showTab(3);
			if (letter_fragment == null) {
				letter_fragment = new LettersFragment();
				transaction.add(R.id.content, letter_fragment);
			} else {
				transaction.show(letter_fragment);
			}
			BarUtils.setStatusColor(this,"black");
			break;
		case R.id.main_home:
			showTab(4);
			if (home_fragment == null) {
				home_fragment = new HomeFragment();
				transaction.add(R.id.content, home_fragment);
			} else {
				transaction.show(home_fragment);
			}
			BarUtils.setStatusColor(this,"black");
			if(home_fragment!=null){
				home_fragment.Refresh();
			}
			break;
		default:
		}

		try {
			// Committing with state loss allowed lets a tab switch go through even after the
			// activity's state is saved; any other failure is only shown as a toast.
			transaction.commitAllowingStateLoss();
		} catch (Exception exception) {
			MyToast.show(context, exception.toString());
		}

	}

	@Override
	protected void onStop ( ) {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if (floatWindow != null) {
			// Nulling the window makes onStart create a new one next time.
			floatWindow.close();
			floatWindow = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy ( ) {
		super.onDestroy();

		// Cleanup failures are swallowed so onDestroy always finishes; Glide requests are paused
		// only when on the main thread.
		try {
			MyPlayer.getInstance(this).Stop();
			Glide.get(context).clearMemory();
			Pop.close();
			Load.close();
			Say.close();
			if (Util.isOnMainThread()) {
				Glide.with(context).pauseRequests();
			}
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume ( ) {
		// The hall tab reloads on every resume, even when another tab is visible.
		if(hall_fragment!=null){
			hall_fragment.Refresh();
		}
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).New();
		}
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).NewTalk();
		}
		super.onResume();
	}

	@Override
	protected void onPause ( ) {
		super.onPause();
		MyPlayer.getInstance(this).Stop();
		if(hall_fragment!=null){
			hall_fragment.onPause();
		}
		Glide.get(this).clearMemory();
	}

	/**
	 * Refreshes the message counts and re-runs init on the letter and home fragments that have
	 * already been created.
	 */
	public void init(){
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).New();
		}
		if (!user.getUID2().equals("0")) {
			Refresh.getInstance(context).NewTalk();
		}
		if(letter_fragment!=null){
			letter_fragment.init();
		}
		if(home_fragment!=null){
			home_fragment.init();
		}
	}

}
