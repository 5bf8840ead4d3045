/*
 * Builds a two-page screen with an ask list and an answer list, plus a side drawer of category
 * chips that are loaded from the server. onCreateView wires the views, then Type fetches the
 * categories on a worker thread, and the main-thread handler fills the drawer through Type2;
 * setItem builds the pager. A chip tap goes through cate_click, which either opens a user activity
 * and closes the drawer one second later, or passes the category type to both child fragments. The
 * ask_fragment and answer_fragment fields are shared by the tap handler, StopVoice, Refresh and
 * the pager adapter, which swaps in whatever instances the fragment manager actually uses.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dialog.MsgDialog;
import com.my.FlowLayout;
import com.list.MyViewPager;
import com.my.CateView;
import com.my.Tab;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.Refresh;
import tools.User;
import tools.myURL;

public class TalkFragment extends Fragment {
	private LinearLayout left;
	public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	FragmentPagerAdapter mPageAdapter;
	MyViewPager viewPager;
	Tab tab;
	public View title_status_bar;
	public LayoutInflater inflater;
	String response = "";
	String response2 = "";
	FlowLayout flow;
	MainPage parent;
	UserUtils userUtils;
	CateView my_ask, my_answer, like_ask, like_answer;
	View btn_add, menu;
	public int select = 0;
	public DrawerLayout drawerLayout;
	CateView cateView_cur = null;
	/**
	 * Each chip carries its key in its content description. The three fixed keys open an activity
	 * and return before any checked state changes, while any other key, taken from server rows in
	 * Type2, becomes the single checked chip.
	 */
	View.OnClickListener cate_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String type = v.getContentDescription().toString();
			CateView cateView = (CateView) v;

			if (type.equals("my_ask")) {
				Intent intent = new Intent(context, UserAskActivity.class);
				startActivity(intent);
				((Activity) context)
						.overridePendingTransition(R.anim.activity_open_enter,
								R.anim.activity_open_exit);
				CloseDrawer2();
				return;
			}
			if (type.equals("my_answer")) {
				Intent intent = new Intent(context, UserAnswerActivity.class);
				startActivity(intent);
				((Activity) context)
						.overridePendingTransition(R.anim.activity_open_enter,
								R.anim.activity_open_exit);
				CloseDrawer2();
				return;
			}
			if (type.equals("like_ask")) {
				Like();
				CloseDrawer2();
				return;
			}

			// The previous chip is unchecked first so only one category stays highlighted; on the
			// first tap cateView_cur is still null.
			if (cateView_cur != null) {
				cateView_cur.setCheck(false);
			}
			cateView_cur = cateView;
			cateView_cur.setCheck(true);

			// Both children get the same type so the two tabs filter by one category; each
			// reference is checked because it may be null.
			if (answer_fragment != null) {
				answer_fragment.setType(type);
			}
			if (ask_fragment != null) {
				ask_fragment.setType(type);
			}
			CloseDrawer();
		}
	};
	AskFragment ask_fragment;
	AnswerFragment answer_fragment;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// The host must be a MainPage; context is the same object and is used later by Type,
		// TalkAdd and the dialogs.
		parent = (MainPage) getActivity();
		this.inflater = inflater;
		view = inflater.inflate(R.layout.talk, container, false);
		context = parent;
		flow = (FlowLayout) view.findViewById(R.id.flow);

		// The uid is read once here and is placed into the URLs built by Type and Read.
		user = new User(context);
		uid = user.getUID2();

		tab = (Tab) view.findViewById(R.id.tab);
		tab.setFirst(select);
		userUtils=new UserUtils(context,"");
		menu = view.findViewById(R.id.menu);

		my_ask = (CateView) view.findViewById(R.id.my_ask);
		my_answer = (CateView) view.findViewById(R.id.my_answer);
		like_ask = (CateView) view.findViewById(R.id.like_ask);

		my_ask.setContentDescription("my_ask");
		my_answer.setContentDescription("my_answer");
		like_ask.setContentDescription("like_ask");

		my_ask.setOnClickListener(cate_click);
		my_answer.setOnClickListener(cate_click);
		like_ask.setOnClickListener(cate_click);

		my_ask.setBg(R.drawable.cate_view_bg2);
		my_answer.setBg(R.drawable.cate_view_bg2);
		like_ask.setBg(R.drawable.cate_view_bg2);

		title_status_bar = view.findViewById(R.id.title_status_bar);
		viewPager = (MyViewPager) view.findViewById(R.id.viewPager);
		btn_add = view.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(click);

		menu.setOnClickListener(click);

		// Type needs uid and context and setItem needs tab and viewPager, so both calls must come
		// after those fields are set.
		Type();
		setItem();
		setStatusBarHeight(getStatusBarHeight(context));
		drawerLayout = (DrawerLayout) view.findViewById(R.id.main_drawer_layout);
		// A scrim colour of 0 is fully transparent, so the content is not dimmed while the drawer
		// is open.
		drawerLayout.setScrimColor(0);
		left=(LinearLayout)view.findViewById(R.id.left);

		return view;
	}
	View view;
	/**
	 * Moves both the tab indicator and the pager; setItem creates only index 0 (ask list) and
	 * index 1 (answer list).
	 */
	public void Select(int select){
		tab.setFirst(select);
		viewPager.setCurrentItem(select);

	}
	public void CloseDrawer() {
		if (drawerLayout.isDrawerOpen(left)== true) {
			drawerLayout.closeDrawer(left);
		}
	}

	/**
	 * Posts CloseDrawer on a Handler made on the calling thread, so it runs 1000 ms later on that
	 * thread's looper, after the new activity has been started.
	 */
	public void CloseDrawer2() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				CloseDrawer();
			}
		}, 1000);

	}

	public void showCate() {
		if (drawerLayout.isDrawerOpen(left)==true){
			drawerLayout.closeDrawer(left);
		} else {
			drawerLayout.openDrawer(left);
		}
	}

	/**
	 * Opens UserAskActivity like the my_ask entry does, but adds item=like to the extras.
	 */
	public void Like(){
		Intent intent = new Intent(context, UserAskActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("item", "like");
		intent.putExtras(bundle);
		startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);

	}
	public void setItem() {
		answer_fragment = new AnswerFragment();
		Bundle bundle1 = new Bundle();
		answer_fragment.viewPager = viewPager;

		ask_fragment = new AskFragment();
		ask_fragment.setItem("time");

		tab.setNames("最新提问,最新回答");

		fragmentList.clear();

		fragmentList.add(ask_fragment);
		fragmentList.add(answer_fragment);

		mPageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public CharSequence getPageTitle(int i) {

				return "";
			}

			@Override
			public Fragment getItem(int pos) {
				return fragmentList.get(pos);
			}

			@Override
			public int getCount() {
				return fragmentList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The fragment manager may hand back a restored fragment instead of the one from
				// getItem. Storing it into the list and the two fields keeps setType, StopVoice
				// and Refresh aimed at the fragment that is shown.
				Fragment f = (Fragment) super.instantiateItem(container, position);
				fragmentList.set(position, f);
				if (f instanceof AskFragment) ask_fragment = (AskFragment) f;
				if (f instanceof AnswerFragment) answer_fragment = (AnswerFragment) f;
				return f;
			}
		};
		viewPager.setAdapter(mPageAdapter);

		tab.setViewPager(viewPager);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tab.setCurStyle(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The offset is 0 once a page has settled, so Move runs only while a drag or
				// settle animation is under way.
				if (positionOffset > 0) {
					tab.Move(position, positionOffset);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// A limit of 2 keeps both pages alive, so neither list is destroyed when the user switches
		// tabs.
		viewPager.setOffscreenPageLimit(2);

		viewPager.setCurrentItem(select);
	}

	// 设置状态栏高度
	public void setStatusBarHeight(int statusBarHeight) {
		// The existing layout params are edited and then set back so that the view asks for a new
		// layout with the status bar's height.
		ViewGroup.LayoutParams layoutParams = title_status_bar
				.getLayoutParams();
		layoutParams.height = statusBarHeight;
		title_status_bar.setLayoutParams(layoutParams);
	}

	// 获取状态栏高度
	public int getStatusBarHeight(Context context) {
		// Looks up the platform dimension named status_bar_height and returns its size in pixels.
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		int statusBarHeight = resources.getDimensionPixelSize(resourceId);
		return statusBarHeight;
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_add:
					TalkAdd();
					break;
				case R.id.menu:
					showCate();
					break;

			}
		}
	};
	static final int ITEM = 1;
	static final int TYPE = 2;
	static final int LATEST = 3;
	static final int READ = 4;
	/**
	 * A UID of "0" means no user is logged in, so the login flow runs and the editor is not
	 * opened. Otherwise AskActivity starts and the ask list scrolls back to its top.
	 */
	public void TalkAdd() {
		if (user.getUID2().equals("0")) {
			userUtils.Login();
			return;
		}
		Intent intent = new Intent(context, AskActivity.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		context.startActivity(intent);
		parent.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
		ask_fragment.scrollToTop();

	}

	/**
	 * Only the "ok" choice opens the phone binding screen, with act=phone in its extras.
	 */
	public void AskPhone() {
		final MsgDialog dialog = new MsgDialog(context, "温馨提示",
				"绑定手机号后才能发布", "取消", "绑定手机号");

		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String text) {
				if (text.equals("ok")) {
					Intent intent = new Intent(context,
							RegistPhoneActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("act", "phone");
					intent.putExtras(bundle);
					context.startActivity(intent);
					parent.overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_open_exit);
				}
			}
		};
		dialog.show();
	}

	/**
	 * Returns true when context is null, which happens before onCreateView has run. With a UID of
	 * "0" it opens LoginActivity and returns false.
	 */
	public boolean IFLogin() {
		if (context == null) {
			return true;
		}
		if (user.getUID2().equals("0")) {
			parent.startActivity(new Intent(context, LoginActivity.class));

			parent.overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_open_exit);
			return false;
		}
		return true;
	}
	Context context;
	User user;
	String uid;
	public void Type() {
		// The t parameter is the current time in milliseconds, which gives each request a distinct
		// URL; act carries the host activity's simple class name.
		final String url = getString(R.string.server) + "talk/type.jsp?uid=" + uid
				+ "&t=" + System.currentTimeMillis() + "&act="
				+ context.getClass().getSimpleName();

		// The network call runs off the main thread. Only a message code is sent, so Type2 later
		// reads the shared response field on the main thread.
		new Thread() {
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(TYPE);
				}
			}
		}.start();
	}

	public void Type2() {
		// The old chips are cleared first so that repeated loads don't add duplicates. Each row
		// must have name and type; if parsing fails, the loop stops and the chips added so far
		// remain.
		flow.removeAllViews();
		try {
			JSONArray array = new JSONArray(response);
			for (int i = 0; i < array.length(); i++) {
				JSONObject row = array.getJSONObject(i);
				CateView cateView = new CateView(context);
				cateView.setText(row.getString("name"));
				cateView.setContentDescription(row.getString("type"));

				cateView.setOnClickListener(cate_click);
				flow.addView(cateView);
			}
		} catch (JSONException e) {

		}
	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5, which is 28.
		return (int) (dpValue * scale + 0.5f);
	}

	public void AskRead() {
		final MsgDialog dialog = new MsgDialog(context, "温馨提示",
				"确定要全部已读吗", "", "取消", "确定");

		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String text) {
				if (text.equals("ok")) {
					Read();
				}
			}
		};
		dialog.show();
	}

	/**
	 * Marks all news as read on the server and ignores the response body; the READ message then
	 * runs Read2 on the main thread.
	 */
	public void Read() {

		new Thread() {
			public void run() {
				myURL.get(context.getString(R.string.server)
						+ "talk/news.read.jsp?uid=" + uid + "&t="
						+ System.currentTimeMillis());
				handler.sendEmptyMessage(READ);
			}
		}.start();

	}

	public void Read2() {
		Refresh.getInstance(context).New();
	}

	public void StopVoice() {
		if (answer_fragment != null) {
			answer_fragment.StopVoice();
		}
		if (ask_fragment != null) {
			ask_fragment.StopVoice();
		}

	}
	/**
	 * Each child is refreshed only if it exists, so this can be called whichever pages have been
	 * built.
	 */
	public void Refresh(){
		MyLog.show("talk-refresh");
		if(ask_fragment!=null){
			ask_fragment.Refresh();
		}
		if(answer_fragment!=null){
			answer_fragment.Refresh();
		}
	}
	// Handler处理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					user.NetError();
					break;
				case TYPE:
					Type2();
					break;
				case READ:

					Read2();

					break;

			}
		}
	};

	@Override
	public void onResume() {
		// Runs on every resume, including the first one after onCreateView, so both lists reload
		// whenever the screen comes back.
		Refresh();
		super.onResume();
	}
}
