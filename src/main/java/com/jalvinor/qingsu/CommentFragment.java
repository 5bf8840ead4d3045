/*
 * Shows a paged comment list for the stored user, filtered by act and type, through MyListView and
 * CommentAdapter. When act is receive it adds a header once and fills it with the score, the score
 * count and a star bar whose width follows the score. Changing the radio choice rebuilds the URL
 * from page 0, and swipe refresh reloads both the list and the header data. The header request
 * runs on a worker thread, and getInfo2 applies its reply through the handler.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Load;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CommentFragment extends Fragment {

	MyListView listview;
	public LayoutInflater inflater;
	CommentAdapter adapter;
	Context context;
	String uid,url="";
	User user;
	int pageSize = 10;
	SwipeRefreshLayout refresh;
	TextView c_score,c_score_num;

	View head_view,stars_div,stars_bg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.comment_fragment,container,false);
		context = getContext();
		user = new User(context);
		uid = user.getUID2();


		listview = (MyListView)view.findViewById(R.id.listview);
		adapter = new CommentAdapter(context);
		adapter.setListView(listview);

		refresh = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
				getInfo();
			}
		});

		final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int i) {
				// type comes from the checked button's content description. The page is reset to 0
				// so the new filter loads from its first page.
				RadioButton button = (RadioButton)view.findViewById(radioGroup.getCheckedRadioButtonId());
				type = (String)button.getContentDescription();
				listview.page = 0;
				initURL();
			}
		});

		initURL();

		return view;
	}

	String type = "all",act = "receive";
	public void setAct(String act) {
		this.act = act;
	}
	public void initURL() {
		// act and type are read as they stand now, so setAct only takes effect at the next call
		// here.
		url = getString(R.string.server)+"comment/list.jsp?uid="+uid+"&act="+act+"&type="+type+"&t="+System.currentTimeMillis();
		listview.setData(adapter,url,pageSize);

		if(act.equals("receive")) {
			// The header is added once; later calls reuse head_view and look its views up again.
			if(listview.getHeaderViewsCount()==0) {
				head_view = LayoutInflater.from(context).inflate(R.layout.comment_head, null);
				listview.addHeaderView(head_view, null, true);
			}
			c_score = (TextView) head_view.findViewById(R.id.c_score);
			c_score_num = (TextView) head_view.findViewById(R.id.c_score_num);
			stars_div = head_view.findViewById(R.id.stars_div);
			stars_bg = head_view.findViewById(R.id.stars_bg);
			getInfo();
		}
		MyLog.show(url);
	}

	public void getInfo() {
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server) + "/comment/info.jsp?t="+ System.currentTimeMillis()+"&uid="+uid;
				MyLog.show(url);
				response = myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}
	static final int INFO = 1;
	String response = "";
	JSONObject json;
	public void getInfo2() {
		Load.close();
		// Refresh calls getInfo even when act is not receive; with no header added, the reply is
		// dropped here.
		if(listview.getHeaderViewsCount()==0) {
			return;
		}
		try{
			json = new JSONObject(response);
			String score = json.getString("score");
			String score_num = json.getString("score_num");

			c_score.setText(score);
			c_score_num.setText(score_num);

			// 按评分比例设置星星背景宽度
			int w = stars_div.getWidth();
			float ratio = Float.parseFloat(score)/5;

			int w2 = (int)((float)w*ratio);
			if(w2==w) {
				w2 = w2-dip2px(2);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)stars_bg.getLayoutParams();
			params.width = w2;
			stars_bg.setLayoutParams(params);

		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 2 dp at density 3.0 gives 6.5,
	 * which becomes 6.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Bound to the main thread that creates the fragment, so getInfo2 can set the header views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch(what) {
				case -1:
					user.NetError();
					break;
				case INFO:
					getInfo2();
					break;

			}
		}
	};

	public void onClick(View view) {
	}
}
