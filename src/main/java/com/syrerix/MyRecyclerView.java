/*
 * RecyclerView that loads a JSON list page by page from a URL and feeds it to a BaseAdapter.
 * setData attaches the adapter and fetches the first page, and scrolling to the last row calls
 * Page again. Page runs the fetch on a new thread and posts the body, tagged with a request id, to
 * a Handler on the view's thread. The Handler calls Page2, which parses the array, appends rows to
 * the list it shares with the adapter and marks the end of data. ReLoad and Clear reset the page
 * counter and the list.
 */
package com.syrerix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.myURL;

public class MyRecyclerView extends RecyclerView {
	public MyRecyclerView(Context c, AttributeSet a) {
		super(c, a);
		context = c;
	}

	public void setRefresh(SwipeRefreshLayout r) {
		refresh = r;
	}

	Context context;
	ArrayList<JSONObject> array = new ArrayList<JSONObject>();
	BaseAdapter adapter;
	int page = 0;
	int pageSize = 20;
	String response = "";
	JSONArray jsons;
	String url;
	SwipeRefreshLayout refresh;

	// 找到这个数组中最大值
	private int findMax(int[] lastPositions) {
		int max = lastPositions[0];
		for (int value : lastPositions) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
	 * Set by Page and cleared by Page2, it keeps scrolling from starting another load while one is
	 * pending.
	 */
	boolean lock = false;
	// id of the newest page request; replies to requests made before a ReLoad are dropped
	int request = 0;

	@Override
	public void onScrollStateChanged(int newState) {
		int lastVisibleItemPosition = 0;
		LayoutManager Manager = getLayoutManager();
		if (Manager instanceof GridLayoutManager) {
			lastVisibleItemPosition = ((GridLayoutManager) Manager)
					.findLastVisibleItemPosition();
		} else if (Manager instanceof StaggeredGridLayoutManager) {
			StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) Manager;
			int[] lastPositions = new int[layoutManager.getSpanCount()];
			layoutManager.findLastVisibleItemPositions(lastPositions);
			// A staggered grid reports one last position per span, and the largest is the row
			// furthest down.
			lastVisibleItemPosition = findMax(lastPositions);
		} else {
			LinearLayoutManager layoutManager = (LinearLayoutManager) Manager;
			lastVisibleItemPosition = layoutManager
					.findLastVisibleItemPosition();
		}

		// 滑到底部时加载下一页
		if (lock == false && Manager.getChildCount() > 0
				&& lastVisibleItemPosition >= Manager.getItemCount() - 1
				&& Manager.getItemCount() > Manager.getChildCount()) {
			// Loads only when the last row is visible and the list holds more rows than are
			// attached; with 20 rows and 8 attached, last visible 19 passes, while 6 rows that all
			// fit on screen never page.
			adapter.foot_show = true;
			adapter.notifyDataSetChanged();
			Page();
		}
	}

	/**
	 * Built without a Looper, it uses the looper of the thread that creates the view, so the UI
	 * updates below run there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each Page call bumps request, so only the reply to the newest call is handled.
			if (msg.arg1 != request) {
				return;
			}
			switch (msg.what) {
			case -1:
				MyToast.show(context, "无法连接网络");
				if (refresh != null) {
					refresh.setRefreshing(false);
				}
				adapter.foot_show = false;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				response = (String) msg.obj;
				Page2();
				break;
			}
		}

	};

	public void setData(BaseAdapter adapter, String url) {
		this.adapter = adapter;
		this.url = url;
		Log.e("---", url);
		this.setAdapter(adapter);
		Page();
	}

	public void setData(BaseAdapter adapter) {
		this.adapter = adapter;
		this.setAdapter(adapter);
	}

	/** 清空后重新加载数据 */
	public void ReLoad() {
		// Only the local list is replaced; the adapter keeps showing its old rows until Page2
		// passes the new list to setArray.
		jsons = null;
		array = null;
		jsons = new JSONArray();
		array = new ArrayList<JSONObject>();
		page = 0;
		adapter.last = false;
		Page();
	}

	/** 清空列表数据 */
	public void Clear() {
		jsons = null;
		array = null;
		jsons = new JSONArray();
		array = new ArrayList<JSONObject>();
		page = 0;
		if (adapter != null) {
			adapter.last = false;
			adapter.array.clear();
			adapter.notifyDataSetChanged();
		}
	}

	public void Page() {
		page++;
		lock = true;
		adapter.foot_show = true;
		// page rises before use, so the first call after setData or ReLoad asks for page=1; with
		// url "list?a=1" that gives "list?a=1&page=1".
		final String pageUrl = url + "&page=" + page;
		final int req = ++request;
		new Thread() {
			@Override
			public void run() {
				// Each worker keeps its own body and hands it to the handler with the message.
				String body = myURL.get(pageUrl);
				if (body.equals("error")) {
					handler.obtainMessage(-1, req, 0).sendToTarget();
				} else {
					handler.obtainMessage(1, req, 0, body).sendToTarget();
				}
			}
		}.start();
	}

	public void Page2() {
		Log.e("", response);
		if (refresh != null) {
			refresh.setRefreshing(false);
		}
		lock = false;
		adapter.foot_show = false;
		// Bodies under 10 characters, such as "[]", are taken as no more data and are not parsed.
		if (response.length() < 10) {
			// 完
			adapter.last = true;
			adapter.setArray(array);
			adapter.notifyDataSetChanged();
			return;
		}
		try {
			jsons = null;
			jsons = new JSONArray(response);
			// A short page ends the list: 13 rows against pageSize 20 sets last.
			if (jsons.length() < pageSize) {
				// 完
				adapter.last = true;
			}
			for (int i = 0; i < jsons.length(); i++) {
				JSONObject j = jsons.getJSONObject(i);
				array.add(j);
			}
			adapter.setArray(array);
		} catch (JSONException e) {
			Log.e("MyRecyclerView", "invalid page body", e);
			adapter.last = true;
			adapter.notifyDataSetChanged();
		}
	}

	public void Select(int position) {

	}
}
