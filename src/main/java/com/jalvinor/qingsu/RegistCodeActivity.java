/*
 * Runs the SMS verification-code step for login, registration, password reset and phone binding.
 * Opening the screen sends a code unless a 60-second cooldown is still running. The user types
 * into four one-character boxes whose focus moves forward automatically, and filling the fourth
 * box submits the code to the request chosen by act. Each request runs on a worker thread, stores
 * the raw reply in the shared response field and posts a message number to handler. The handler
 * then calls the matching method on the main thread to parse the JSON and change screens. The
 * cooldown start time lives in the last_send_second cookie, and a Timer ticks once a second to
 * refresh the resend button.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Cookie;
import tools.MyLog;
import tools.MyToast;
import tools.Refresh;
import tools.User;
import tools.myURL;

public class RegistCodeActivity extends MyActivity {

	/**
	 * Message numbers posted to handler; handler treats -1 as a network failure, and REGIST is not
	 * among its cases.
	 */
	static final int TIME = 1;
	static final int SEND = 2;
	static final int PHONE = 3;
	static final int REGIST = 4;
	static final int PASSWORD = 5;
	static final int LOGIN = 6;
	
	int version_code = 0;
	String version_name = "";
	EditText c_code_1, c_code_2, c_code_3, c_code_4;
	TextView c_text;
	Button button;
	/**
	 * Cooldown in seconds between SMS sends, used by getWaitSecond.
	 */
	int max_second = 60;

	String phone = "";
	/**
	 * Holds the raw reply of the most recent request; worker threads write it and the handler
	 * methods read it after their message arrives, so a later request's reply replaces an earlier
	 * one.
	 */
	String response = "";
	/**
	 * Set from the SMS reply in send2; submissions send the typed digits from getCode, not this
	 * value.
	 */
	String code = "";
	String nick = "";
	String gender = "";	//性别
	String password = "";
	/**
	 * Chooses the flow in submit: "login" and "regist" go to Login, "password" to Password,
	 * "phone" to Phone; any other value does nothing after the length check.
	 */
	String act = "";
	User user;
	Timer timer;
	TimerTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_code);
		
		user = new User(context);
		
		act		 = user.Request("act");
		phone    = user.Request("phone");
		password = user.Request("password");
		
		// Normalised to empty so the post data and the password.equals("") check in Phone2 never
		// see null or the literal "null".
		if (password == null) password = "";
		if(password.equals("null")) password = "";
		
		nick = user.Request("nick");
		gender = user.Request("gender");
		
		if(phone == null) phone = "13000000000";

		button = (Button) findViewById(R.id.button);
		c_text = (TextView) findViewById(R.id.c_text);
		c_code_1 = (EditText) findViewById (R.id.c_code_1);
		c_code_2 = (EditText) findViewById (R.id.c_code_2);
		c_code_3 = (EditText) findViewById (R.id.c_code_3);
		c_code_4 = (EditText) findViewById (R.id.c_code_4);
		c_code_1.addTextChangedListener(new MyTextWatcher(c_code_1));
		c_code_2.addTextChangedListener(new MyTextWatcher(c_code_2));
		c_code_3.addTextChangedListener(new MyTextWatcher(c_code_3));
		c_code_4.addTextChangedListener(new MyTextWatcher(c_code_4));
		c_code_1.setOnKeyListener(new MyKeyListener());
		c_code_2.setOnKeyListener(new MyKeyListener());
		c_code_3.setOnKeyListener(new MyKeyListener());
		c_code_4.setOnKeyListener(new MyKeyListener());

		// Sending at once means opening the screen requests a code, or only restarts the countdown
		// if the cooldown has not run out.
		Focus(c_code_1);
		this.send();
	}
	/**
	 * Joins the four boxes in order, e.g. 5, 2, 8, 1 gives "5281"; submit accepts it only when the
	 * total length is 4.
	 */
	public String getCode(){
		return c_code_1.getText().toString() + c_code_2.getText().toString() + 
        	   c_code_3.getText().toString() + c_code_4.getText().toString();
	}
	public void Login(){
		Pop.show(context, "loading", "正在登录");
		// Read on the UI thread into a final local so the worker thread posts the digits without
		// touching the views.
		final String mycode = c_code_1.getText().toString() + c_code_2.getText().toString() + 
        					  c_code_3.getText().toString() + c_code_4.getText().toString();
		new Thread(){
			public void run(){
				Map<String,String> data=new HashMap<String,String>();
				data.put("code", mycode);
				data.put("phone", phone);
				// Only registration sends the profile fields along with the code.
				if(act.equals("regist")){
					data.put("nick", nick);
					data.put("gender", gender);
					data.put("password", password);
				}
				String url2 = context.getString(R.string.server) + "login/login.code.jsp";
				response = myURL.post(url2, data);
				Log.e("-", "res:" + response);
				// The literal "error" from myURL marks a failed request and is routed to the -1
				// case.
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}
	public void Login2(){
		// These locals hide the fields of the same name: act here is the server's answer and nick
		// comes from the reply, while gender is still the field.
		String uid,sid,msg, role, act, nick;
		Pop.close();
		try {
			JSONObject json = new JSONObject(response);
			uid  = json.getString("uid");
			sid  = json.getString("sid");
			msg  = json.getString("msg");
			role = json.getString("role");
			act  = json.getString("act");
			nick = json.getString("nick");
			MyLog.show("act:" + act);
			
			// A server act of "code" means the code was wrong: the boxes are cleared and nothing
			// else happens.
			if(act.equals("code")){
				CodeError();
				return;
			}
			// A uid of 1 or more counts as success; otherwise the server's msg is shown.
			if(Integer.valueOf(uid) >= 1){			
				user.setCookie("sid",sid);
				user.setCookie("uid",uid);
				// The navigation waits for the role cookie's complete callback, so it runs only
				// after that cookie is stored.
				user.setCookie("role",role,new Cookie.CookieListener(){
					public void complete(){
						
						String login_act = user.getCookie2("login_act");
						FinishAll();
						
						if(act.equals("login")){
							MyToast.show(context,"登录成功");
							// A login_act of "MainActivity" (set by Password2) opens the main
							// screen again; otherwise a live MainPage is re-initialised in place.
							if(login_act.equals("MainActivity")){
								Intent i = new Intent(context,MainActivity.class);
								context.startActivity(i);
								((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
							}else{	//首页登录
								if(MainPage.MainPage != null){
									MainPage.MainPage.init();
								}
							}
						}
						if(act.equals("regist")){
							Intent i = new Intent(context,RegistFileActivity.class);
	    					Bundle args = new Bundle();
	    					args.putString("nick",nick);
	    					args.putString("gender",gender);
	      					i.putExtras(args);
							context.startActivity(i);
							((Activity) context).overridePendingTransition(0,0);
						}
					}
				});
			}else{
				Alert.show(context,msg);
				Pop.close();
			}
		} catch (JSONException e) {
			MyToast.show(context, "数据错误");
			
		}

	}
	public void Phone(){
		
		// The post data is built on the UI thread because getCode reads the views.
		String sid = user.getSID2();
		final String url2 = getString(R.string.server) + "phone/save.jsp";
		final Map<String, String> data = new HashMap<String, String>();
		data.put("phone", phone);
		data.put("password", this.password);
		data.put("sid", sid);
		data.put("code", getCode());
		Pop.show(context,"loading", "请稍后");
		new Thread(){
			public void run(){
				response = myURL.post(url2, data);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PHONE);
				}
			}
		}.start();
	}
	public void Phone2(){
		Pop.close();
		String act="";
		// If parsing fails, act stays "" and neither branch below runs.
		try {
			JSONObject json = new JSONObject(response);
			act = json.getString("act");
		} catch (JSONException e) {
			MyToast.show(context, "数据错误");
		}
		
		if(act.equals("ok")){
			MyToast.showOK(context, "绑定成功");
			
			//刷新账户数据
			Refresh.getInstance(context).New();
			
			// Screens close 2000 ms after the success toast; with no password set, FileActivity is
			// opened next.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FinishAllButMain();
					if(password.equals("")){
						context.startActivity(new Intent(context, FileActivity.class));
						overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					}
				}
			}, 2000);
		}
		if(act.equals("code")){
			CodeError();
		}
	}

	/**
	 * Finishes each flow screen held in a static field that is not null, then this one;
	 * FinishAllButMain does the same but keeps MainActivity.
	 */
	public void FinishAll(){
		if(SettingsActivity.SettingsActivity_2 != null)
			SettingsActivity.SettingsActivity_2.finish();
		
		if(MainActivity.MainActivity != null)
			MainActivity.MainActivity.finish();
		
		if(LoginActivity.LoginActivity != null)
			LoginActivity.LoginActivity.finish();
		
		if(FileActivity.FileActivity != null)
			FileActivity.FileActivity.finish();
		
		if(PhoneActivity.PhoneActivity != null)
			PhoneActivity.PhoneActivity.finish();
		
		if(RegistActivity.RegistActivity != null)
			RegistActivity.RegistActivity.finish();
		
		if(RegistPhoneActivity.RegistPhoneActivity != null)
			RegistPhoneActivity.RegistPhoneActivity.finish();
		
		finish();
	}
	public void FinishAllButMain(){
		if(SettingsActivity.SettingsActivity_2 != null)
			SettingsActivity.SettingsActivity_2.finish();

		if(LoginActivity.LoginActivity != null)
			LoginActivity.LoginActivity.finish();
		
		if(FileActivity.FileActivity != null)
			FileActivity.FileActivity.finish();
		
		if(PhoneActivity.PhoneActivity != null)
			PhoneActivity.PhoneActivity.finish();
		
		if(RegistActivity.RegistActivity != null)
			RegistActivity.RegistActivity.finish();
		
		if(RegistPhoneActivity.RegistPhoneActivity != null)
			RegistPhoneActivity.RegistPhoneActivity.finish();
		
		finish();
	}

	public void Password(){
		Pop.show(context,"loading","设置中");
		new Thread(){
			public void run(){

				// The current time in ms is sent as t so each request URL differs.
				String url2 = getString(R.string.server) + "login/pass.set.jsp?t=" + System.currentTimeMillis();
				Map<String, String> data = new HashMap<String, String>();
				data.put("phone", phone);
				data.put("password", password);
				data.put("code", getCode());				
				
				MyLog.show(url2 + "&phone=" + phone + "&code=" + getCode());
				response = myURL.post(url2, data);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PASSWORD);
				}
			}
		}.start();
	}
	public void Password2(){
		MyLog.show("pass:" + response);
		Pop.close();
		String act="";
		try {
			JSONObject json = new JSONObject(response);
			act = json.getString("act");
		} catch (JSONException e) {
			MyToast.show(context, "数据错误");
		}
		
		if(act.equals("code")){
			CodeError();
			return;
		}
		
		if(act.equals("ok")){
			MsgDialog msgDialog = new MsgDialog(context,"提示","密码设置成功","","点此登录");
			// The dialog cannot be dismissed by touch; choosing "ok" closes the flow screens and
			// opens LoginActivity with type "password".
			msgDialog.setTouch(false);
			msgDialog.listener = new MsgDialog.MsgDialogListener(){
				public void Select(String str){
					if(str.equals("ok")){
						FinishAll();
						// Makes the next successful login reopen MainActivity (see Login2).
						user.setCookie("login_act", "MainActivity");
						
						Intent i = new Intent(context,LoginActivity.class);
						Bundle args = new Bundle();
						args.putString("type", "password");
						args.putString("act", "main");
						i.putExtras(args);
						context.startActivity(i);
						((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
					}
				}
			};
			msgDialog.show();
		}
	}
	public void send(){

		// If time remains, only the countdown restarts and no request is made; e.g. a send 20 s
		// ago leaves 40 s to wait.
		if(getWaitSecond() == 0){
			c_text.setText("正在发送...");
		}else{
			this.StartTime();
			return;
		}
		new Thread(){
			public void run(){

				String channel = user.getChannel();
				String aid = user.getAid();
				String url2 = getString(R.string.server) + "code/sms.jsp?phone=" + phone + "&t=" + System.currentTimeMillis() + "&aid=" + aid + "&channel=" + channel + "&fid=" + user.getFID();
				response = myURL.get(url2);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(SEND);
				}
			}
		}.start();
	}
	public void send2(){
		this.StartTime();
		// The timestamp is stored only after a reply that is not "error", so a failed send can be
		// retried at once.
		user.setCookie("last_send_second", "" + System.currentTimeMillis() / 1000);
		
		// If the reply lacks text or code, the label and the code field keep their previous
		// values.
		try {
			JSONObject json = new JSONObject(response);
			String text = json.getString("text");
			code = json.getString("code");
			c_text.setText(text);
		} catch (JSONException e) {
		}
	}
	/**
	 * Resend goes through send, so the cooldown still applies if the button is tapped early.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.button:
				send();
			break;
			case R.id.title_button:	//提交
				this.submit();
			break;
		
		}
	}
	/**
	 * Example with max_second 60: last send at 100 s, now 130 s, elapsed 30 gives 30; a missing or
	 * empty cookie counts as 0, so the elapsed time is huge and the result is 0.
	 */
	public int getWaitSecond(){		//计算剩余等待秒数
		String  last_send_second = user.getCookie("last_send_second");
		if(last_send_second == null) last_send_second = "0";
		if(last_send_second.equals("")) last_send_second = "0";
		
		int wait_second = (int) (System.currentTimeMillis()/1000 - Long.parseLong(last_send_second));
		if(wait_second >= max_second){
			wait_second = 0;
		}else{
			wait_second = max_second - wait_second;
		}
		return wait_second;
	}
	/**
	 * Called on every tick; it never stops the timer, which keeps ticking until StopTime runs.
	 */
	public void Time(){
		int wait_second = getWaitSecond();
		if(wait_second > 0){
			button.setEnabled(false);
			button.setText(wait_second + "秒后重新发送");
		}else{
			button.setEnabled(true);
			button.setText("重新发送");
		}
	}
	public void StartTime(){
		// A cancelled Timer cannot be reused and a TimerTask cannot be scheduled twice, so the old
		// pair is cancelled and a new pair is made; the first tick comes after 10 ms, then one
		// every 1000 ms.
		this.StopTime();
		if(timer == null) timer  = new Timer();
		if(task == null){
			task = new TimerTask(){
				public void run() {
					// Ticks run on the Timer's thread, so they post TIME and let the handler
					// update the button on the main thread.
					handler.sendEmptyMessage(TIME);
				}
			};
		}
		if(timer != null && task != null){
			timer.schedule(task, 10 , 1000);
		}
	}
	public void StopTime(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(task != null){
			task.cancel();
			task = null;
		}
	}
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					Pop.close();
					// Only the "sending" label is changed, so failed login, phone or password
					// requests leave the label as it was.
					if(c_text.getText().toString().equals("正在发送...")) c_text.setText("发送失败");
					MyToast.show(context, "网络错误");
				break;
				case TIME:
					Time();
				break;
				case SEND:
					send2();
				break;
				case PHONE:
					Phone2();
				break;
				case PASSWORD:
					Password2();
				break;
				case LOGIN:
					Login2();
				break;
			}
		}
	};
	
	// Focus the given EditText, clear it and show the keyboard
	public void Focus(EditText editText){
		// Making all four boxes unfocusable first means only the target box can take focus.
		c_code_1.setFocusable(false);
		c_code_2.setFocusable(false);
		c_code_3.setFocusable(false);
		c_code_4.setFocusable(false);
		
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Clearing fires that box's watcher, but empty text does not move focus forward.
		editText.setText("");
	}
	public void submit(){
		String code = this.getCode();
		if(code.length() != 4){
			MyToast.show2(context, "请输入验证码");
			return;
		}
		// The branches test act independently; at most one matches, since the values differ.
		if(act.equals("login") || act.equals("regist")){
			Login();
		}
		if(act.equals("password")){	//密码
			Password();
		}
		if(act.equals("phone")){
			Phone();
		}
	}
	/**
	 * Each setText("") fires a watcher, but empty boxes do not advance focus; focus then returns
	 * to the first box.
	 */
	public void CodeError(){	//错误
		MyToast.show(context, "验证码不正确");
		c_code_1.setText("");
		c_code_2.setText("");
		c_code_3.setText("");
		c_code_4.setText("");
		Focus(c_code_1);
	}
	public void getVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			this.version_code = info.versionCode;
			this.version_name = info.versionName;
		} catch (Exception e) {
		}
	}
	/**
	 * Stops the ticks so no TIME messages arrive after the screen is destroyed.
	 */
	protected void onDestroy() {
		StopTime();
		super.onDestroy();
	}
	/**
	 * Moves focus to the next box once a box is non-empty, e.g. typing 7 in the second box focuses
	 * and clears the third; a non-empty fourth box calls submit.
	 */
	private class MyTextWatcher implements TextWatcher {

		private TextView view;
		public MyTextWatcher(View view){
			if (!(view instanceof TextView)) {
				throw new ClassCastException("view must be an instance Of TextView");
			}
			this.view = (TextView) view;
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			int id = view.getId();
		}
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}
		@Override
		public void afterTextChanged(Editable arg0) {

			switch (view.getId()) {
   		 	 case R.id.c_code_1:
   		 		 if(!c_code_1.getText().toString().equals("")){
   		 			 Focus(c_code_2);
   		 		 }
   		 	 break;
   		 	 case R.id.c_code_2:
   		 		 if(!c_code_2.getText().toString().equals("")){
   		 			 Focus(c_code_3);
   		 		 }
   		 	 break;
   		 	 case R.id.c_code_3:
   		 		 if(!c_code_3.getText().toString().equals("")){
   		 			 Focus(c_code_4);
   		 		 }
   		 	 break;
   		 	 case R.id.c_code_4:
   		 		 if(!c_code_4.getText().toString().equals("")){
   		 			 submit();
   		 		 }
   		     break;

			}
			
		}
    }
	// 67: KEYCODE_DEL (backspace)
	public class MyKeyListener implements View.OnKeyListener{
 
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {            	
                // Backspace on box 2 or 3 moves to the previous box, which Focus clears; on box 4
                // it clears box 4 itself if it has text, otherwise it moves to box 3; on box 1 the
                // key is consumed and nothing changes. Key-up events return false.
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN){
                		switch(v.getId()){
                			case R.id.c_code_2:
                				Focus(c_code_1);
                			break;
                			case R.id.c_code_3:
                				Focus(c_code_2);
                			break;
                			case R.id.c_code_4:
                				if(c_code_4.getText().toString().equals("")){
                					Focus(c_code_3);
                				}else{
                					Focus(c_code_4);
                				}
                			break;
                		}
                    return true;
                }
                return false;
            }

	}
}
