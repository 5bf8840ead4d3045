/*
 * Hosts the conversation list. onCreateView builds the adapter and the pull-to-refresh list, sizes
 * a spacer to the status bar height, and calls init. init shows either a login prompt or the list,
 * depending on whether the stored UID2 is "0", then points the list at a server URL built from the
 * session id with a page size of 20. The list reloads on each onStart, on a pull, and through the
 * delayed Refresh path, which also asks the shared Refresh helper for message state.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.TabMsg;

import tools.Refresh;
import tools.User;

public class LettersFragment extends Fragment {
	String sid = "";
	SwipeRefreshLayout refresh;

	TabMsg tab;
	User user;
	View title_status_bar, c_login;
	MainPage parent;
	Context context;
	public LayoutInflater inflater;
	public Handler handler2;

	MyListView listview;
	LettersAdapter adapter;
	String url = "";
	int pageSize = 20;

	Runnable runnable_refresh = new Runnable() {

		@Override
		public void run() {
			listview.ReLoad();
			Refresh.getInstance(context).MsgState();
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.c_login) {
				parent.loginPhone.show();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.letters, container, false);

		parent = (MainPage) getActivity();
		context = parent;

		user = new User(parent);
		sid = user.getSID2();

		title_status_bar = view.findViewById(R.id.title_status_bar);
		c_login = view.findViewById(R.id.c_login);
		c_login.setOnClickListener(click);

		listview = (MyListView) view.findViewById(R.id.listview);
		adapter = new LettersAdapter(context);
		adapter.setListView(listview);
		refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		listview.setRefresh(refresh);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});

		setStatusBarHeight(getStatusBarHeight(context));

		init();

		return view;

	}

	public void init() {
		// A UID2 of "0" is treated as not logged in, so the list is hidden and the login prompt is
		// shown.
		if (user.getUID2().equals("0")) {
			c_login.setVisibility(View.VISIBLE);
			refresh.setVisibility(View.GONE);
		} else {
			c_login.setVisibility(View.GONE);
			refresh.setVisibility(View.VISIBLE);
		}
		initURL();
	}

	public void Refresh() {
		Run(runnable_refresh, 1000);
	}

	/**
	 * Debounces: any pending run of the same runnable is removed before the new one is posted.
	 * Calls at 0 ms and 600 ms therefore yield one reload at 1600 ms.
	 */
	public void Run(Runnable runnable, long wait) {
		if (handler2 != null)
			handler2.removeCallbacks(runnable);

		getHandler().postDelayed(runnable, wait);
	}

	/**
	 * Created lazily with no Looper argument, so it binds to the Looper of the thread that first
	 * calls it.
	 */
	public Handler getHandler() {
		if (handler2 == null)
			synchronized (Handler.class) {
				handler2 = new Handler();
			}
		return handler2;
	}

	public void setStatusBarHeight(int height) {
		ViewGroup.LayoutParams layout = title_status_bar.getLayoutParams();
		layout.height = height;
		title_status_bar.setLayoutParams(layout);
	}

	public LettersFragment() {

	}

	@Override
	public void onStart() {
		listview.ReLoad();
		super.onStart();
	}

	/**
	 * Reads the platform status_bar_height dimension; if the identifier is not found,
	 * getDimensionPixelSize throws.
	 */
	public int getStatusBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = resources.getDimensionPixelSize(resourceId);
		return statusBarHeight;
	}

	public void initURL() {
		url = parent.getString(R.string.server) + "letter/letters.jsp?sid=" + user.getSID2();
		Log.e("-", "myurl:" + url);
		listview.setData(adapter, url, pageSize);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Delegates to the adapter, which refreshes the state text of every row, not just the given
	 * uid.
	 */
	public void MsgTime(String uid) {
		adapter.setState(uid);

	}

}
