/*
 * Shows a slide-up grid of gifts and reports the one tapped. The constructor reads session values
 * from User and keeps the given id. onCreate hands a GiftAdapter and the gift list URL to
 * MyGridView and wires swipe-to-refresh to its ReLoad. Tapping a cell reads that row's JSON from
 * the grid's array and passes its name, file, picture and price to GiftListener. Tapping the close
 * icon or the backdrop slides the panel down and dismisses. setListener must be called before any
 * cell is tapped.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyGridView;
import com.ralvatia.MsgUtils;
import com.jalvinor.qingsu.GiftAdapter;
import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;

public class GiftsDialog extends SafeDialog implements View.OnClickListener {

	public GiftListener listener;
	Context context;

	LinearLayout list;
	RelativeLayout root;

	ImageView close;

	static final int SEND=1;

	SwipeRefreshLayout refresh;
	public MyGridView listview;
	public String uid2;
	String sid;
	public String uid;

	String response="";

	public MsgUtils msgUtils;

	User user;
	GiftAdapter adapter;

	/**
	 * id is kept as uid2, while sid and uid are taken from the stored user session when the dialog
	 * is built.
	 */
	public GiftsDialog(Context context,String id) {
		super(context, R.style.Dialog);

		this.context=context;
		user=new User(context);
		sid=user.getSID2();
		uid=user.getUID2();
		uid2=id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gifts);

		list=(LinearLayout) findViewById(R.id.list);

		// open only needs list, which is found just above, so it can run before the other views
		// are looked up.
		open();
		root=(RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);

		close=(ImageView)findViewById(R.id.close);
		close.setOnClickListener(this);

		listview=(MyGridView) findViewById(R.id.listview);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		// The grid is given the same refresh layout that the pull listener below drives.
		listview.setRefresh(refresh);
		listview.gridView.setOnItemClickListener(new ItemClickListener());

		user=new User(context);
		String url=context.getString(R.string.server)+"gift/list.jsp?type=all";
		adapter=new GiftAdapter(context);
		listview.setData(adapter,url);

		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				listview.ReLoad();
			}
		});

		setStatusColor("black");
	}

	public void setListener(GiftListener l){
		listener=l;
	}

	public void open(){
		list.setVisibility(View.VISIBLE);
		Animation translate= AnimationUtils.loadAnimation(context,R.anim.open_up);
		// Fill-after keeps the panel where open_up leaves it instead of snapping back.
		translate.setFillAfter(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {    }

			@Override
			public void onAnimationRepeat(Animation animation) {    }

			@Override
			public void onAnimationEnd(Animation animation) {    }
		});
		list.startAnimation(translate);
	}

	/**
	 * Slides the panel down and dismisses only when close_down ends, so the exit animation is seen
	 * first.
	 */
	public void close(){
		list.setVisibility(View.VISIBLE);
		Animation translate= AnimationUtils.loadAnimation(context,R.anim.close_down);
		translate.setFillAfter(true);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {    }

			@Override
			public void onAnimationRepeat(Animation animation) {    }

			@Override
			public void onAnimationEnd(Animation animation) {
				dismiss();
			}
		});
		list.startAnimation(translate);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// The close icon and a tap on the backdrop both take the animated close path.
			case R.id.close:
			case R.id.root:
				close();
				break;
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
			try { //取出选中的礼物信息！
				JSONObject json;
				// pos is used directly as an index into listview.array, so the row picked is the
				// one at the tapped cell's position in that array.
				json = listview.array.get(pos);
				file = json.getString("file");//file
				name = json.getString("name");//name
				pic = json.getString("pic");//pic
				price = json.getString("price");//price
			} catch (JSONException e) {    }

			// The arguments go out as name, file, picture, price, which differs from the order
			// they were read; GiftListener.Select receives them as n, f, p, r.
			listener.Select(name,file,pic,price);
		}
	}
	/**
	 * These hold the last tapped gift's values between taps and start as null.
	 */
	String name,file,pic,price;

	public interface GiftListener
	{
		public abstract void Select(String n,String f,String p,String r);
	}


}
