/*
 * Lists dub entries loaded from the server, with pull-to-refresh, and shares the list and adapter
 * with the YunPlayer singleton so it can drive playback. onStart rebuilds the request URL and
 * binds the player to this list. Refreshing reloads the list and stops playback. onStop also stops
 * playback, but only when this activity is no longer on top.
 */
package com.jalvinor.qingsu;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.player.YunPlayer;

import org.json.JSONArray;

import tools.BarUtils;
import tools.MyLog;
import tools.User;

public class DubActivity extends AppCompatActivity
{
	Context context;
	MyListView listview;
	DubAdapter adapter;
	
	String response;
	String uid="0";
	static final int INFO=1;
	String url;
	JSONArray jsons=null; 
	User user;
	
	SwipeRefreshLayout refresh;
	String id="";

    @SuppressWarnings("static-access")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		BarUtils.setBarMainPage(this);
        setContentView(R.layout.dub);
        
        context=this;
       	user=new User(this);	
		uid=user.getUID2();

		listview = (MyListView) findViewById(R.id.listview);	
		adapter=new DubAdapter(context);
		adapter.setListView(listview);
		adapter.setMyListView(listview);

		refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
		{ @Override public void onRefresh() 
		  {
			  listview.ReLoad();
			  YunPlayer.getInstance(context).Stop();
		  }
		});
		
		// id is read here in onCreate and then used by initURL in onStart.
		id=user.Request("id");
	}
    
	@Override
	public void onStart()
	{
		// Running this on every start gives a new timestamp in the URL. Because the player is a
		// shared instance, it is pointed back at this list and adapter each time.
		initURL();
		listview.setScroll(true);		//滚动状态
		YunPlayer.getInstance(context).myListView=listview;
		YunPlayer.getInstance(context).adapter=adapter;
		super.onStart();
	}

    /**
     * Compares the top activity of the most recent task with this class's simple name as a
     * substring. Any exception, such as an empty task list, gives false.
     */
    private boolean isTopActivity(){
		boolean isTop = false;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if(cn.getClassName().contains(context.getClass().getSimpleName())){
				isTop = true;
			}
		}catch (Exception e){}
		return isTop;
	}
    
    @Override
    public void onStop()
    {
    	super.onStop();
        // Playback is stopped only when some other activity is in front.
        if (!isTopActivity())
        {
        	StopVoice();
        }
    }
	
	public void StopVoice()
	{
		YunPlayer.getInstance(context).Stop();
	}

	public void initURL()
	{
		// The t parameter changes on every call, so each list request has a different URL.
		String url=getString(R.string.server)+"dub/list.jsp?t="+System.currentTimeMillis()+"&uid="+uid+"&id="+id+"&app=yun";
		MyLog.show(url);
   		listview.setData(adapter,url, 10);
	}

	public void onClick(View v)
	{
		int id=v.getId();
		if(id==R.id.title_back)
		{
			finish();
		}

	}
}
