package com.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvatia.ListHead;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

/**
 * The grid counterpart of MyListView: a GridView that loads JSON pages from url and appends them,
 * with the loading foot below it. Reaching the bottom requests the next page. The XML tag's
 * android:numColumns, horizontalSpacing and verticalSpacing go to the inner grid (4 columns if unset).
 */
public class MyGridView extends LinearLayout implements AbsListView.OnScrollListener {
	
	MyAdapter adapter;
	
	public GridView gridView;
	
	public ArrayList<JSONObject> array=new ArrayList<JSONObject>();
	
	public int page=0;
	int pageSize=20;
	
	String url="";
	
	String response="";
	
	// id of the newest page request; replies from older requests are dropped
	int loadId=0;
	
	Context context;
	User user;
	JSONArray jsons;
	
	ListHead foot;
	
	static final String ANDROID="http://schemas.android.com/apk/res/android";
	
	public MyGridView(Context context) {
		this(context,null);
	}
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		user=new User(context);
		setOrientation(VERTICAL);
		
		gridView=new GridView(context);
		int columns=4,hspace=0,vspace=0;
		if(attrs!=null){
			columns=attrs.getAttributeIntValue(ANDROID,"numColumns",4);
			hspace=dimension(attrs.getAttributeValue(ANDROID,"horizontalSpacing"));
			vspace=dimension(attrs.getAttributeValue(ANDROID,"verticalSpacing"));
		}
		gridView.setNumColumns(columns);
		gridView.setHorizontalSpacing(hspace);
		gridView.setVerticalSpacing(vspace);
		gridView.setOnScrollListener(this);
		addView(gridView,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
		
		foot=new ListHead(context,null);
		addView(foot,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		showFoot();
	}
	
	// "8dp" or "8dip" → px; other units and references give 0
	int dimension(String value) {
		if(value==null) return 0;
		try {
			float dp=Float.parseFloat(value.replace("dip","").replace("dp",""));
			return (int)(dp*context.getResources().getDisplayMetrics().density+0.5f);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	SwipeRefreshLayout refresh;
	public void setRefresh(SwipeRefreshLayout refresh){
		this.refresh=refresh;
	}
	
	// SwipeRefreshLayout asks its child; the grid inside is what scrolls
	@Override
	public boolean canScrollVertically(int direction) {
		return gridView.canScrollVertically(direction);
	}
	
	public void showFoot() {
		if(last==true)return;
		foot.setVisibility(View.VISIBLE);
		foot.Start();
	}
	
	public void hideFoot() {
		foot.Stop();
		foot.setVisibility(View.GONE);
	}
	
	public void ReLoad() {
		jsons=new JSONArray();
		array=new ArrayList<JSONObject>();
		page=0;
		last=false;
		Page();
	}
	
	public void setData(MyAdapter adapter,String url) {
		this.url=url;
		this.adapter=adapter;
		gridView.setAdapter(adapter);
		array=new ArrayList<JSONObject>();
		page=0;
		last=false;
		Page();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		NextCheck();
	}
	
	boolean first=true;
	boolean last=false;
	boolean lock=true;
	
	public void NextCheck() {
		if(first==true) return;
		if(last==true)return;
		if(lock==true)	return;
		
		if(ScrollBottom()){
			showFoot();
			Page();
		}
	}
	
	public boolean ScrollBottom() {
		if(adapter==null||adapter.getCount()==0) return false;
		return gridView.getLastVisiblePosition()+1>=gridView.getCount();
	}
	
	public void Page() {
		page++;
		lock=true;
		first=page==1;
		final int id=++loadId;
		final int p=page;
		
		new Thread() {
			public void run() {
				// url already carries a query string, as in MyListView
				String r=myURL.get2(url+"&page="+p);
				MyLog.show(url+"&page="+p);
				if(r.equals("error")) {
					handler.obtainMessage(-1,id,0).sendToTarget();
				} else {
					handler.obtainMessage(1,id,0,r).sendToTarget();
				}
			}
		}.start();
	}
	
	public void Page2() {
		if(page==1) {
			array=new ArrayList<JSONObject>();//清空数据
		}
		
		if(refresh!=null)
		refresh.setRefreshing(false);
		
		lock=false;
		first=false;
		
		// under 10 characters is no data: the last page
		if(this.response.length()<10){
			last=true;
			hideFoot();
			if(page==1&&adapter!=null){
				adapter.setArray(array);
				adapter.notifyDataSetChanged();
			}
			return;
		}
		
		try {
			jsons=new JSONArray(response);
			
			if(jsons.length()<pageSize){
				last=true;
				hideFoot();
			} else {
				last=false;
				showFoot();
			}
			
			for (int i = 0; i <jsons.length(); i++) {
				array.add(jsons.getJSONObject(i));
			}
			
			adapter.setArray(array);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			MyToast.show(context,e.toString());
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.arg1!=loadId) return;
			switch (msg.what) {
				case  -1:
				user.NetError();
				if(refresh!=null)
				refresh.setRefreshing(false);
				hideFoot();
				break;
				
				case 1: 
					response=(String)msg.obj;
					Page2();	
				break;
			}
		}
	};

}
