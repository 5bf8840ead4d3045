/*
 * Builds the signed-in user's home tab, sizing a status-bar spacer, fetching a profile summary
 * from the server's home/info.jsp and filling headers, counters, badges and role-specific menus
 * from the JSON reply. Network calls run on plain background threads that store the raw reply in a
 * shared field and post a message code to the handler, which then parses that field on the
 * handler's thread. Clicks go through one shared listener, and most navigation passes a login gate
 * that treats a user id of "0" as signed out. Screens opened with request code 9 trigger a fresh
 * fetch when they return any result other than cancel.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.util.Util;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.ralvatia.MsgActivity;
import com.ralvatia.NotifyActivity;
import com.my.HomeMenu;
import com.my.Load;
import com.my.MyAchv;
import com.my.MyMenu;
import com.my.MyMenuLong;
import com.my.MySwitch;
import com.bramerel.Pic;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.FileUpdateOne;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class HomeFragment extends Fragment{
	
	/**
	 * Holds the most recently created instance, assigned in onCreateView, so it stays null until a
	 * view has been built.
	 */
	public static HomeFragment HomeFragment;
	MainPage parent;
	Context context;
	User user;
	UserUtils userUtils;

	/**
	 * Built in onCreateView with the session id read at that moment.
	 */
	FileUpdateOne one;//修改头像类
	ListDialog dlg; // 选择头像列表
	SwipeRefreshLayout refresh;//刷新

	View view;
	/**
	 * Raw reply of the work on/off request, written by the thread in FlashWork and read by
	 * FlashWork2 on the handler's thread.
	 */
	String response = "";
	/**
	 * Raw reply of the profile request, written by the thread in getInfo and read by showInfo; it
	 * is separate from response so the two replies are stored in different fields.
	 */
	String response_info = "";
	String url = "";
	String uid = "";
	String sid = "";
	/**
	 * uid_service starts as "1001" and is replaced by the server's support uid on each successful
	 * showInfo, so the service button opens this id until the first reply is parsed.
	 */
	String role = "", gender = "", uid_service = "1001";
	String state_style = "";//free,silent,flash
	String state_text = "";//空闲中，勿扰，排队中 
	String data = ""; //上传的描述文字

	/**
	 * Avatar URL from the last parsed reply; setHead passes it as the only picture to the photo
	 * viewer.
	 */
	public String head_img = "";
	/**
	 * Filled from the reply's level field; besides 0 and 1, showInfo also handles "-1" for angels,
	 * and ClickFlash forwards the last value seen.
	 */
	String level = "0";// 0|1

	View title_status_bar;
	ImageView c_level;// 经验或等级
	TextView c_ilevel;//实习|审核中
	View btn_set, btn_angel;//设置,申请语音天使

	//顶部信息区域
	ImageView home_head; //头像
	TextView home_head_state; //头像审核状态，左下角
	TextView home_nick;//昵称
	TextView home_uid; //ID
	MyMenuLong home_bean; //钻石
	MyMenuLong home_income; //收益
	MyMenu home_calls; //咨询
	TextView home_state; //状态，勿扰，空闲，已申请，排队中
	
	MySwitch switch_work; //上下班开关

	//功能菜单
	View c_login;//登录
	MyMenu home_flash; //闪单
	HomeMenu home_fans, home_follow; //粉丝，关注
	HomeMenu home_cvalue; //魅力值
	HomeMenu home_visitor; //来访
	MyAchv home_day, home_month; //日成长，月成长
	MyAchv home_score; //评分
	MyAchv home_talk_score; //有效聊天时长
	
	//语音天使
	ScrollView scrollview;
	MyMenu home_comment; //聊后点评

	View angel_menus; //语音天使菜单：上班开关、3局部评分，四个面板
	TextView home_score_angel; //礼仪评分
	String svip;
	LinearLayout svip_div;
	
    /**
     * Message codes for the handler; -1 (network error) is used alongside them without a constant.
     */
    static final int GET = 1, STATE = 2, WORK = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Every lookup below, including the ones in setViewID and initView, searches this inflated
		// tree, so it must be assigned first.
		view = inflater.inflate(R.layout.home, container, false);

		// The fragment must be hosted by MainPage; any other activity makes this cast throw.
		parent = (MainPage) this.getActivity();
		context = parent;
		HomeFragment = this;

		user = new User(parent);
		sid = user.getSID2();
		one = new FileUpdateOne(context, sid);
		uid = user.getUID2();

		title_status_bar = view.findViewById(R.id.title_status_bar);
		// The same URL is rebuilt inside getInfo, so the request always uses the session id
		// current at fetch time.
		url = getString(R.string.server) + "home/info.jsp?sid=" + user.getSID2();
		// Logs only the part before '?', leaving the sid query value out of the log.
		MyLog.show(url.split("\\?")[0]);

		scrollview = (ScrollView) view.findViewById(R.id.scrollview);
		c_login = view.findViewById(R.id.c_login);

		refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh); //刷新
		// A pull gesture refetches; showInfo stops the spinner when the reply has been handled.
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getInfo();
			}
		});
		
		svip_div = (LinearLayout) view.findViewById(R.id.svip_div);
		angel_menus = view.findViewById(R.id.angel_menus);
		switch_work = (MySwitch) view.findViewById(R.id.switch_work);
		// Tapping the switch does not flip it directly; FlashWork sends the opposite of its
		// current state and the following refresh sets it from the server's state_style.
		switch_work.setListener(work_listener);
				
		home_score_angel = (TextView) view.findViewById(R.id.home_score_angel);
		//语音天使
		home_comment = (MyMenu) view.findViewById(R.id.home_comment);
		
		svip = user.getCookie("svip");
		if( svip == null ) svip = "no";
		svip = "yes";
		if( "yes".equals(svip) ){ 
	    	svip_div.setVisibility(View.VISIBLE); 
	    }
	    else {
	    	svip_div.setVisibility(View.GONE);
	    }
		
		// The loading overlay shown here is closed at the start of showInfo.
		Load.show(context);

		// Each name must match an id in R.layout.home: getIdentifier returns 0 for an unknown
		// name, findViewById then yields null and setting the listener throws.
		setViewID("home_week");
		setViewID("home_black");
		setViewID("home_flash");
		setViewID("home_comment");
		setViewID("home_page");
		setViewID("home_setting");
		setViewID("home_file");
		setViewID("home_log");
		setViewID("home_remind");
		setViewID("home_invite");
		setViewID("home_hide");
		setViewID("title_service");
		setViewID("home_role");		
		setViewID("home_chat"); //好友模式设置
		setViewID("c_level");//等级或反馈
		setViewID("c_login");		
		setViewID("title_setting");
		setViewID("home_ask");
		setViewID("home_answer");
		setViewID("home_score");
		setViewID("home_score_angel");
		setViewID("home_dub"); //配音大赛
		
		// Sizes the top spacer to the system status-bar height in pixels.
		setStatusBarHeight(getStatusBarHeight(context));
		
		// Provides the Login flow that every login-gated action calls when the uid is "0".
		userUtils = new UserUtils(context, "");

		return view;
	}
	
	/**
	 * Public entry point that just starts a profile fetch.
	 */
	public void init(){
		getInfo();
	}
	
	/**
	 * Checked means currently on duty, so a tap sends "off"; unchecked sends "on".
	 */
	View.OnClickListener work_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 if( switch_work.getChecked() ){
				FlashWork("off");
			 }
			 else {
				FlashWork("on");
			 }
		}
	};
	
	/**
	 * Signed-out users get the login prompt and no request is made; otherwise a thread calls
	 * flash/work.jsp with act "on" or "off" and posts WORK, or -1 when the helper returns the
	 * literal "error".
	 */
	public void FlashWork(String act){
		if( user.getUID2().equals("0") ){
			userUtils.Login();
			return ;
		}
		Load.show(context);
		// The request runs off the handler's thread; only the message code crosses back, and the
		// reply travels through the response field.
		new Thread(){
			public void run(){
				String url = getString(R.string.server) + "flash/work.jsp?uid=" + uid + "&act=" + act; 		
				response = myURL.get(url);
				Log.e("-", "url:" + url);
				if( response.equals("error") ){
					handler.sendEmptyMessage(-1);
				} else {
		            handler.sendEmptyMessage(WORK);
		        }
			}
		}.start();
	}//FlashWork
	
	/**
	 * Runs on the handler's thread after WORK; code and msg default to empty, so a reply that
	 * fails to parse is treated like a non-"ok" reply and shows the dialog with an empty message.
	 */
	public void FlashWork2(){
	    String code = "", msg = "";
	    try{
	    	JSONObject json = new JSONObject(response); 
	        code = json.getString("code");
	        msg = json.getString("msg");
	    } catch (JSONException e) {}
	    
	    // Any code other than "ok" offers to open the schedule screen; choosing the confirm button
	    // ("ok") starts it with request code 9, so its result later refetches the profile.
	    if (!code.equals("ok")) {
	    	//如果没有日程表就提醒设置
			MsgDialog dlg = new MsgDialog(context, "温馨提示", msg, "", "取消", "去设置");
			dlg.listener = new MsgDialog.MsgDialogListener(){
				@Override
				public void Select(String act) {
					if( act.equals("ok") ){
						Intent intent = new Intent(context, WeekActivity.class);
						Bundle b = new Bundle();
						intent.putExtras(b);	
						startActivityForResultLogin(intent, 9);
					}
				}
			};
	    	dlg.show();
	    }
		
		// Runs whether or not the switch change succeeded, and the switch is then set from the
		// fresh state_style in showInfo.
		getInfo(); //刷新信息 
	}
	
	/**
	 * Resolves a view id by its resource name at run time and attaches the shared click listener.
	 */
	public void setViewID(String id_name){
		String packname = parent.getApplicationInfo().packageName;
		int id = context.getResources().getIdentifier(id_name, "id", packname);
		view.findViewById(id).setOnClickListener(click);
	}
	
	//设置状态栏高度
	public void setStatusBarHeight(int h){	
		// Forces the spacer visible and sets its height to h pixels, keeping its other layout
		// params.
		title_status_bar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams layoutViewParams = title_status_bar.getLayoutParams();
		layoutViewParams.height = h;
		title_status_bar.setLayoutParams(layoutViewParams);
	}
	
	//获取系统状态栏高度
	public int getStatusBarHeight(Context context) {
        // Precondition: the platform must define dimen status_bar_height, since an id of 0 makes
        // getDimensionPixelSize throw Resources.NotFoundException.
        Resources resources = context.getResources();
        int heightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(heightId);
        return height;
    }

	/**
	 * Runs after onCreateView, so view is already inflated when initView looks up the widgets.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	/**
	 * Must run before the first showInfo, which writes to these fields; onActivityCreated comes
	 * before onResume, whose getInfo leads there.
	 */
	public void initView(){
		c_level = (ImageView) view.findViewById(R.id.c_level);
		c_ilevel = (TextView) view.findViewById(R.id.c_ilevel);				

		home_head = (ImageView) view.findViewById(R.id.home_head);
		home_head_state = (TextView) view.findViewById(R.id.home_head_state);
		home_nick = (TextView) view.findViewById(R.id.home_nick);
		home_uid = (TextView) view.findViewById(R.id.home_uid);
		home_bean = (MyMenuLong) view.findViewById(R.id.home_bean);
		home_income = (MyMenuLong) view.findViewById(R.id.home_income);
		home_calls = (MyMenu) view.findViewById(R.id.home_calls);
		home_state = (TextView) view.findViewById(R.id.home_state);
		btn_set = view.findViewById(R.id.btn_set);
		btn_angel = view.findViewById(R.id.btn_angel);

		//闪单
		home_flash = (MyMenu) view.findViewById(R.id.home_flash);
		home_flash.setText("提高排名");

		//粉丝
		home_fans = (HomeMenu) view.findViewById(R.id.home_fans);
		home_follow = (HomeMenu) view.findViewById(R.id.home_follow);

		//魅力值
		home_cvalue = (HomeMenu) view.findViewById(R.id.home_cvalue);

		//来访
		home_visitor = (HomeMenu) view.findViewById(R.id.home_visitor);
		
		home_day = (MyAchv) view.findViewById(R.id.home_day);
		home_month = (MyAchv) view.findViewById(R.id.home_month);
		home_score = (MyAchv) view.findViewById(R.id.home_score);
		home_talk_score = (MyAchv) view.findViewById(R.id.home_talk_score);
		
		// Views bound here are not in the setViewID list, and both sets end on the same click
		// listener.
		home_head.setOnClickListener(click); //换头像
		home_bean.setOnClickListener(click); //充值
		home_income.setOnClickListener(click); //提现
		home_state.setOnClickListener(click);
		home_flash.setOnClickListener(click); //闪送，充电
		home_calls.setOnClickListener(click); //邀约
		btn_set.setOnClickListener(click); //修改选项
		btn_angel.setOnClickListener(click); //申请语音天使
		home_fans.setOnClickListener(click);
		home_follow.setOnClickListener(click);
		home_visitor.setOnClickListener(click);
		home_cvalue.setOnClickListener(click);

		home_day.setOnClickListener(click);
		home_month.setOnClickListener(click);
		home_score.setOnClickListener(click);
		home_talk_score.setOnClickListener(click);
	}
	
	/**
	 * One listener serves every clickable view and dispatches on view id.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View button) {
			// A fresh Bundle per click; the fans, follow and visitor cases put a "table" key in
			// it, the day and month cases a "type" key, and the charm-value case passes it empty.
			Bundle b = new Bundle();
			switch (button.getId()) {
			case R.id.home_head:
				setHead();
				break;
			case R.id.title_service: //服务
				{
					Intent intent = new Intent(context, MsgActivity.class);
					Bundle b2 = new Bundle();
					b2.putString("uid",  uid_service);
					intent.putExtras(b2);				    
					startActivityLogin(intent);	
				}
				break;
			case R.id.home_nick: //个人主页
				{
					Intent intent = new Intent(context, UserActivity.class);
					Bundle b2 = new Bundle();
					b2.putString("uid", "" + user.getUID2() );
					intent.putExtras(b2);				    
					startActivityLogin(intent);					
				}
				break;
			case R.id.home_page: //个人主页	
				{
					Intent intent = new Intent(context, UserActivity.class);
					Bundle b2 = new Bundle();
					b2.putString("uid", user.getUID2() );
					intent.putExtras(b2);				    
					startActivityLogin(intent);					
				}
				break;
			case R.id.home_bean: //钻石			
				startActivityLogin(new Intent(context, RecordActivity.class));
				break;
			case R.id.home_income: //收益
				startActivityLogin(new Intent(context, IncomeActivity.class));
				break;
			case R.id.home_hide: //免打扰设置
				startActivityLogin(new Intent(context, HideActivity.class));
				break;
			case R.id.home_chat: //好友模式设置
				{					
					Intent intent = new Intent(context, ChatSetActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);					    
					startActivityLogin(intent);
				}
				break;
			case R.id.home_remind: //提醒设置			
				{					
					Intent intent = new Intent(context, NotifyActivity.class);
					Bundle b2 = new Bundle();
					b2.putString("uid", "1001");
					intent.putExtras(b2);					    
					startActivityLogin(intent);
				}
				break;
			case R.id.home_log: //签到
				startActivity(new Intent(context, LogActivity.class));	
				((Activity) context).overridePendingTransition(
						R.anim.activity_open_enter,
						R.anim.activity_open_exit);
				break;
			case R.id.home_file:
				startActivityLogin(new Intent(context, FileActivity.class));
				break;
			case R.id.home_week: //设置日程
				{
					Intent intent = new Intent(context, WeekActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);	
					startActivityForResultLogin(intent, 9);
				}
				break;	
			case R.id.home_dub:  //配音大赛
				{					
					Intent intent = new Intent(context, DubActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);					    
					startActivityLogin(intent);
				}
				break;
			case R.id.c_level:
				ClickLevel();
				break;
			case R.id.home_flash: //提高排名
				ClickFlash();
				break;				
			case R.id.btn_set: //个人资料
				startActivityLogin(new Intent(context, SetActivity.class));
				break;
			case R.id.btn_angel: //申请语音天使
				startActivityLogin(new Intent(context, ApplyActivity.class));	
				break;
			case R.id.home_fans:
				{
					// All three list screens open VisitorActivity and differ only in the "table"
					// value: fans, follow or visitor.
					Intent intent = new Intent(context, VisitorActivity.class);
					b.putString("table", "fans");
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;
			case R.id.home_follow:
				{
					Intent intent = new Intent(context, VisitorActivity.class);
					b.putString("table", "follow");
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;
			case R.id.home_visitor:
				{
					Intent intent = new Intent(context, VisitorActivity.class);
					b.putString("table", "visitor");
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;					
			case R.id.home_answer: //围观直播
				{
					Intent intent = new Intent(context, UserAnswerActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);				    
					startActivityLogin(intent);
				}
				break;														
			case R.id.home_ask: //我的问答
				{				
					Intent intent = new Intent(context, UserAskActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);				    
					startActivityLogin(intent);
				}
				break;	
			case R.id.home_invite: //邀请好友
				startActivityLogin(new Intent(context, InviteActivity.class));
				break;
			case R.id.home_black: //黑名单
				startActivityLogin(new Intent(context, BlackActivity.class));
				break;
			case R.id.home_comment: //邀评
				{
					Intent intent = new Intent(context, Comment2Activity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);
					startActivityLogin(intent);
				}
				break;	
			case R.id.home_score: //评分
				SeeComment("chat");
				break;	
			case R.id.home_score_angel: //礼仪评分 
				{
					Intent intent = new Intent(context, ScoreAngelActivity.class);
					Bundle b2 = new Bundle();
					intent.putExtras(b2);				    
					startActivityLogin(intent);
				}
				break;

			case R.id.home_talk_score: //有效聊天时长
				SeeComment("talk");
				break;								
			case R.id.home_cvalue: //魅力值
				{
					Intent intent = new Intent(context, CValueActivity.class);
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;
			// Day and month both open CallsActivity with type "day" or "month"; the plain calls
			// entry opens it with no extras.
			case R.id.home_day:
				{
					Intent intent = new Intent(context, CallsActivity.class);
					b.putString("type", "day");
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;
			case R.id.home_month:
				{
					Intent intent = new Intent(context, CallsActivity.class);
					b.putString("type", "month");
					intent.putExtras(b);
					startActivityLogin(intent);
				}
				break;				
			case R.id.home_calls: //邀约
				{
					// Clears the badge locally before navigating; the next showInfo resets it from
					// the reply's new_call count.
					home_calls.setNum(0, ""); //清除邀请新标志
					Intent intent = new Intent(context, CallsActivity.class);
					startActivityLogin(intent);
				}
				break;
			case R.id.home_role: //身份
				startActivityLogin(new Intent(context, RoleActivity.class));
				break;	
			// Both the title-bar and menu settings entries fall through to the same screen.
			case R.id.title_setting:
			case R.id.home_setting: //系统设置
				startActivityLogin(new Intent(context, SettingsActivity.class));
				break;
			case R.id.c_login:
				{				
					// Unlike the other entries this opens the host's phone-login dialog directly,
					// with no login gate.
					parent.loginPhone.show();
				}
				break;	
			}
		}
	};

	/**
	 * Gate for most navigation: with uid "0" it starts the login flow and drops the intent;
	 * otherwise it starts the screen and applies the open transition.
	 */
	public void startActivityLogin(Intent intent){
		if( user.getUID2().equals("0") ){
			userUtils.Login();
			return ;
		}
		startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	/**
	 * Same gate as startActivityLogin, but the result is delivered to onActivityResult under
	 * REQUEST_CODE.
	 */
	public void startActivityForResultLogin(Intent intent, int REQUEST_CODE){
		if( user.getUID2().equals("0") ){
			userUtils.Login();
			return ;
		}
		startActivityForResult(intent, REQUEST_CODE);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}
	
	/**
	 * Has its own login check, then opens the photo viewer in "head" mode with a one-item list
	 * holding the current avatar URL.
	 */
	public void setHead(){
		if( user.getUID2().equals("0") ){
			userUtils.Login();
			return ;
		}
		Intent intent = new Intent(context, PhotoViewActivity.class);
		Bundle b = new Bundle();
		b.putString("type", "head");
		// Pic must be Serializable for the list to travel in the Bundle.
		List<Pic> list = new ArrayList<>();
		list.add(new Pic(head_img));		
		b.putSerializable("pics", (Serializable) list);
		intent.putExtras(b);
		// Request code 9 makes any non-cancel result refetch, so a changed avatar appears.
		startActivityForResult(intent, 9);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter,
				R.anim.activity_open_exit);						
	}

	/**
	 * Every return to this tab refetches the profile, so counters stay current after visiting
	 * other screens.
	 */
	@Override
	public void onResume() {
		getInfo();
		super.onResume();
	}

	/**
	 * Opens the ranking screen behind the login gate, passing the level from the last parsed
	 * reply.
	 */
	public void ClickFlash(){
		Intent intent = new Intent(context, FlashActivity.class);
		Bundle b = new Bundle();
		b.putString("role", "role");
		b.putString("level", level);//等级
		intent.putExtras(b);					    
		startActivityLogin(intent);	
	}
	
	//查看评论
	public void SeeComment(String item){
		// Shows reviews of the current user under the label "我" (me), filtered by item, for
		// example "chat" for the score panel or "talk" for chat duration.
		Intent intent = new Intent(context, CommentActivity.class);
		Bundle b = new Bundle();
		b.putString("uid", uid); //当前对象的uid
		b.putString("nick", "我");
		b.putString("item", item);
		intent.putExtras(b);
		// Not login-gated: this starts directly from the context.
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(
				R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled screen triggers no refresh.
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		// Both the schedule screen and the avatar viewer use code 9, so either one refreshes the
		// profile on return.
		switch (requestCode) {
		case 9:
			getInfo();
			break;
		}
	}
	
	/**
	 * Refreshes uid from stored user data, then fetches the summary on a background thread and
	 * posts GET, or -1 when the helper returns the literal "error".
	 */
	public void getInfo(){
		MyLog.show("getInfo()");
		uid = user.getUID2();
		new Thread() {
			public void run() {
				// The url field is overwritten from the background thread each time.
				url = context.getString(R.string.server) +  "home/info.jsp?sid=" + user.getSID2();
				response_info = myURL.get(url);
				MyLog.show("res:url:"+url.split("\\?")[0]);
				if (response_info.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(GET);
				}
			}
		}.start();		
	}

	/**
	 * Runs on the handler's thread after GET; any missing key or wrong type throws partway, so
	 * widgets already set keep their new values, later ones keep old values, and an alert shows
	 * the exception text.
	 */
	public void showInfo() {
		String data = "";
            
            // Null only if called before onCreateView assigned the layout.
            if( refresh != null )
            	refresh.setRefreshing(false);
            MyLog.show("res:" + response_info);
            try {             
            	// Closes the loading overlay before parsing, so it goes away even when parsing
            	// fails.
            	Load.close();
                JSONObject json = new JSONObject(response_info);
                head_img = json.getString("head2");  //头像
                String head_state = json.getString("head_state");  //头像状态
                String nick = json.getString("nick");  //昵称
                uid_service = json.getString("uid_service");  //客服UID 
                String say = json.getString("say");           
    			say = URLDecoder.decode(say, "UTF-8");
                String sum = json.getString("sum");  //钻石
                String income = json.getString("income");  //收益
                // getInt also accepts numeric strings but throws for text that is not a number,
                // which ends the whole update in the catch below.
                int new_call = json.getInt("new_call");
                int new_comment = json.getInt("new_comment");
                String score_angel = json.getString("score_angel");  //礼仪评分
                home_score_angel.setText(score_angel); //语音天使
                
                int fans = json.getInt("fans_num");  //粉丝
                int fans_new = json.getInt("fans_new");  //粉丝新
                int visitor = json.getInt("visitor_num");  //访客
                int follow = json.getInt("follow_num");  //关注
                int cvalue = json.getInt("cvalue");  //魅力值
 
                home_fans.setNum(""+fans);
                home_follow.setNum(""+follow);
                home_visitor.setNum(""+visitor);
                home_cvalue.setNum(""+cvalue);
                
                // Drives both the state color and the work switch further down.
                state_style = json.getString("state_style");//free,silent,flash,none
                state_text = json.getString("state_text");//空闲中，勿扰，排队中           
                role = json.getString("role");   //身份
                level = json.getString("level");
                String level_img = json.getString("level_img");   //等级图标
                ShowLevel(level_img);
               //如果是语音天使，而且等级等于 -1 显示 审核中:
                c_ilevel.setVisibility(View.GONE);
                // For angels, level "-1" shows the under-review label and level "0" shows the
                // trainee label; for other roles the label stays hidden.
                if( role.equals("angel") && level.equals("-1")){
                	c_ilevel.setVisibility(View.VISIBLE);
                	c_ilevel.setText("审核中");
                }              
              //如果是语音天使，而且等级等于 0 显示 实习:
                c_ilevel.setVisibility(View.GONE);
                if( role.equals("angel") && level.equals("0")){
                	c_ilevel.setVisibility(View.VISIBLE);
                	c_ilevel.setText("实习");
                }
              //如果是语音天使，而且等级等于 -1 显示 审核中:
                if( role.equals("angel") && level.equals("-1")){
                	c_ilevel.setVisibility(View.VISIBLE);
                	c_ilevel.setText("审核中");
                }
                
                gender = json.getString("gender");
                String price_voice = json.getString("price_voice");   //语音价格
                //显示设置按钮
                data = json.getString("btn_set_visible");
                if( data.equals("true") ){
                	btn_set.setVisibility(View.VISIBLE);
                }
                //保存cookie
                user.setCookie("gender", gender);
                user.setCookie("role", role);
                user.setCookie("head_img", head_img);
                //显示       
                if( Util.isOnMainThread() )	    
                    Glide.with(context.getApplicationContext()).load(head_img).placeholder(R.drawable.empty).into(home_head);
                home_nick.setText(nick);
                home_uid.setText("ID:"+user.getUID2());
                //颜色            
                int mcolor = getActivity().getResources().getColor(R.color.grey);
                // Grey by default; free turns green, flash and super-flash turn red, and any other
                // style stays grey.
                if( state_style.equals("free") ) mcolor = getActivity().getResources().getColor(R.color.green);
                if( state_style.equals("flash") ) mcolor = getActivity().getResources().getColor(R.color.red);
                if( state_style.equals("super-flash") ) mcolor = getActivity().getResources().getColor(R.color.red);              
                //上班开关
                if( state_style.equals("free") || state_style.equals("flash") || state_style.equals("super-flash") )
                {
                	// free, flash and super-flash mean on duty, silent and notime mean off; any
                	// other style, such as none, leaves the switch as it was, and setChecked is
                	// only called when the state really changes.
                	if( ! switch_work.getChecked() ) switch_work.setChecked(true);
                }
                // The off-duty branch of the switch sync.
                if( state_style.equals("silent") || state_style.equals("notime") )
                {
                	if( switch_work.getChecked() ) switch_work.setChecked(false);
                }
                //状态
                home_state.setText(state_text); //状态
                home_state.setTextColor(mcolor);       
                //头像状态
                if( head_state.equals("ok") ){
                	// An unknown head_state matches none of these branches and leaves the label as
                	// it was.
                	home_head_state.setVisibility(View.GONE);
                }             
                if( head_state.equals("no") ){
                	home_head_state.setVisibility(View.VISIBLE);
                	home_head_state.setText("点击上传");
                	home_head_state.setTextColor(Color.BLACK);
                }
                if( head_state.equals("audit") || head_state.equals("audit2")){
                	home_head_state.setVisibility(View.VISIBLE);
                	home_head_state.setText("审核中");
                	home_head_state.setTextColor(Color.BLACK);
                }                               
                if( head_state.equals("fail")) {
                	home_head_state.setVisibility(View.VISIBLE);
                	home_head_state.setText("审核失败");
                	home_head_state.setTextColor(Color.RED);
                }
                //显示 未登录
                if( user.getUID2().equals("0") ){
                	// For a signed-out user (uid "0") this overrides the avatar state above and
                	// shows the login banner.
                	home_head_state.setVisibility(View.INVISIBLE);
                	home_head_state.setText("未登录");
                	home_head_state.setTextColor(Color.RED);
                	c_login.setVisibility(View.VISIBLE);//未登录提示
            		//加载头像
        	        Glide.with(context.getApplicationContext()).load(head_img).placeholder(R.drawable.empty_head).into(home_head);
                }
                else {
                	c_login.setVisibility(View.GONE);//隐藏未登录提示
                }
                //钻石
                home_bean.setText(sum);
                home_income.setText(income);
                //新邀约
                home_calls.setNum(new_call, "red");
                //按身份显示菜单
                if( role.equals("angel")  ) {
                	// The role block runs after btn_set_visible and therefore decides btn_set's
                	// final visibility: shown for angels, hidden for every other role.
                	btn_set.setVisibility(View.VISIBLE);
                	btn_angel.setVisibility(View.GONE);
                	switch_work.setVisibility(View.VISIBLE);
            		angel_menus.setVisibility(View.VISIBLE);
            		home_score_angel.setVisibility(View.VISIBLE);
            		
            		home_flash.setVisibility(View.VISIBLE);
            		home_comment.setVisibility(View.GONE);
                }
                else {
                	btn_set.setVisibility(View.GONE);
                	btn_angel.setVisibility(View.VISIBLE);
                	switch_work.setVisibility(View.GONE);
            		angel_menus.setVisibility(View.GONE);
            		home_score_angel.setVisibility(View.GONE); 
            		
            		home_flash.setVisibility(View.GONE);
            		home_comment.setVisibility(View.VISIBLE);
                }
                //内容
				String day_minutes = json.getString("day_minutes");  //日时间
				// The tip strings are passed to the panels unchanged as subtitles under each
				// value.
				String day_tip = json.getString("day_tip");  //日时间
				String month_minutes = json.getString("month_minutes");  //月时间
				String month_tip = json.getString("month_tip");  //月时间
				String talk_score = json.getString("talk_score");  //有效聊天时长
				String talk_score_tip = json.getString("talk_score_tip");
				
				String score = json.getString("score");  //月工资统计结果
				String score_tip = json.getString("score_tip");
		        
			    home_day.setContent(day_minutes);  //日时间
			    home_day.setTip(day_tip);  //日时间
			    home_month.setContent(month_minutes);  //月时间
			    home_month.setTip(month_tip);  //月时间

			    home_score.setContent(score);  //月工资统计结果
			    home_score.setTip(score_tip);  //月工资统计结果
			    
			    home_talk_score.setContent(talk_score);  //有效聊天时长
			    home_talk_score.setTip(talk_score_tip);  //有效聊天时长
                      
            } catch (JSONException e) {
                // The error alert shows the raw exception text from a malformed reply.
                Alert.show(context, e.toString());
            } catch (UnsupportedEncodingException e) {} 
            catch (Exception e) {
                Alert.show(context, e.toString());
            }
	}
	
	/**
	 * Loads the level badge as a bitmap and scales it to 19dp high, keeping its aspect ratio; for
	 * example a 120×40 image gives 120*19/40 = 57dp wide.
	 */
	public void ShowLevel(String level_img){
        //显示图片
		Glide.with(context).load(level_img).asBitmap()
				.into(new SimpleTarget<Bitmap>(){

					@Override
					public void onResourceReady(Bitmap bmp, GlideAnimation<? super Bitmap> glideAnimation) {

						// Assumes c_level sits inside a LinearLayout; another parent type makes
						// this cast throw.
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)c_level.getLayoutParams();
						int w = bmp.getWidth();
						int h = bmp.getHeight();
						// Integer division truncates: a 100×30 image gives 1900/30 = 63, not 63.3.
						int new_w = w * 19 / h;
						params.width = dip2px(new_w);
						params.height = dip2px(19);
						c_level.setLayoutParams(params);
						c_level.setImageBitmap(bmp);
					}
				});
	}
	
	/**
	 * Converts dp to pixels with rounding; at density 3.0, 19dp gives 19*3 + 0.5 = 57.5, truncated
	 * to 57.
	 */
	public int dip2px( float dpValue ){
		  final float scale = context.getResources().getDisplayMetrics().density;
		  return (int) ( dpValue * scale + 0.5f );
	}	
	
	/**
	 * Public hook that only makes the settings button visible; the next showInfo sets it again
	 * from the role.
	 */
	public void showSetBtn(){
		btn_set.setVisibility(View.VISIBLE);
	}

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs the fragment, and the background threads use it to hand their replies back there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// -1 reports a network error, GET parses the profile, WORK handles the switch reply
			// and STATE starts a new fetch.
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
            case GET:
                showInfo();
                break;
            case WORK:
            	FlashWork2();
            	break;
            case STATE:
                getInfo();
                break;
			}
		}
	};

	/**
	 * Opens a help page picked by role, so role "angel" loads the server's doc/level.angel.jsp;
	 * with no reply parsed yet role is empty and the path becomes doc/level..jsp.
	 */
	public void ClickLevel(){
		// Not login-gated: the web screen starts directly from the context.
		String url = getString(R.string.server) + "doc/level." + role + ".jsp";
		Intent intent=new Intent(context, Web.class);
		Bundle b2 = new Bundle();
		b2.putString("url", url);
		intent.putExtras(b2);    		
	    context.startActivity(intent);
	    ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}
	
	//刷新
	public void Refresh(){
		// context is set in onCreateView, so a call before the view exists does nothing.
		if( context != null ) 
			getInfo();
	}

}
