/*
 * Shows a paged grid of cover images fetched from the server for the uid passed in the launch
 * request. Tapping an image asks for confirmation, posts its large-size URL as the user's home
 * cover, then finishes with result code 9 carrying that URL. A long press offers deletion. Worker
 * threads store the server reply in the shared response field and post a message code; the handler
 * then runs PageLoaded, Set2 or the network-error path on the main thread. The lock and next
 * flags, with the scroll and touch listeners calling NextCheck, control when the next page is
 * requested.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Title;
import tools.User;
import tools.myURL;

public class CoversActivity extends MyActivity{
	
	Context context;
    LinearLayout loading;
    GridView gridview;
	LinearLayout gift_footer;
	TextView gift_to;
	View footer;
	/**
	 * Set to true only when the last page came back full (pageSize rows), meaning another page may
	 * exist.
	 */
	boolean next;
	/**
	 * While true, NextCheck requests nothing; it is set before each page request and cleared at
	 * the end of PageLoaded.
	 */
	boolean lock;
    /**
     * Written by the worker threads just before they post to handler, and read on the main thread
     * by PageLoaded.
     */
    String response;
    Title title;
    User user;
    /**
     * Holds the JSONObject rows of all pages loaded so far; the same list object is handed to the
     * adapter through setArray.
     */
    public ArrayList array= new ArrayList();
    JSONArray jsons2=null;
    String uid="";
    String sid="",myuid="";//用户自己的SID
    /**
     * Pages are numbered from 1; NextCheck increments this before each further request.
     */
    int page=1;//第几页
	int pageSize=30;//每页显示数量
    int last=0;//记录最后位置
    CoversAdapter adapter=null;
    String type="all";
    
    /**
     * Message codes for handler; -1 signals that the request returned "error".
     */
    final static int GET=1;
    final static int SET=2;
    
	// 被调用初始化执行
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);//固定格式
		setContentView(R.layout.covers);//显示界面
		context=this;
		user=new User(this);
		title=(Title)findViewById(R.id.title);
        loading=(LinearLayout)findViewById(R.id.loading);
        gift_to=(TextView)findViewById(R.id.gift_to);
        
		sid=user.getSID();
		myuid=user.getUID();
        uid=user.Request("uid");
        
        //列表
        gridview=(GridView)findViewById(R.id.gridview);
  	  	footer=LayoutInflater.from(context).inflate(R.layout.list_foot, null);
  	  	
  	  	//适配器
      	adapter=new CoversAdapter(context,gridview);
        gridview.setAdapter(adapter);
		gift_footer=(LinearLayout)findViewById(R.id.gift_footer);

        // Lock starts set so scroll callbacks fired during the first load cannot request page 2 at
        // the same time.
        next=false;    	
    	lock=true;
        PageLoad();
        
        //监听
        gridview.setOnScrollListener(new ScrollListener());
        gridview.setOnTouchListener(new TouchListener());
        gridview.setOnItemClickListener(click);
		gridview.setOnItemLongClickListener(long_click);

	}

    /**
     * Removes the row from the grid before the server is told, then sends myuid and the row's id.
     * If the row has no "id", id stays empty and the request is still sent. A successful reply
     * posts GET, so the handler runs PageLoaded on the delete reply and hides the loading view.
     */
    public void Del(int position)
    {
        String s,id = "";
        try
        {
            JSONObject json=(JSONObject)array.get(position);
            s=json.getString("id");
            id=s;
        }
        catch (JSONException e)
        {
        }
        array.remove(position);
        adapter.setArray(array);
        gridview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        final String id2=id;
        new Thread()
        {
            public void run()
            {
                String url=getString(R.string.server)+"user/home.cover.del.jsp?uid="+myuid+"&id="+id2;
                response=myURL.get(url);
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                }
                else
                {
                    handler.sendEmptyMessage(GET);
                }
            }
        }.start();
    }

    int cur=-1;
    String msg="",cover="";
	/**
	 * Turns the tapped row's URL into its large variant by replacing "mid" and "small" with
	 * "large", e.g. ".../small/a.jpg" becomes ".../large/a.jpg", and sets that URL as the cover
	 * only after confirmation.
	 */
	AdapterView.OnItemClickListener click=new AdapterView.OnItemClickListener()
	{  
	  @Override  
	  public void onItemClick(AdapterView<?> parent,  
           final View view, int position, long rowId)
       {
    		if(context==null){return;}

    		String s="";
            cur=position;
    		try
            {
		            JSONObject json=(JSONObject)array.get(cur);
		            s=json.getString("url");
		            s=s.replace("mid","large");
		            s=s.replace("small","large");
            }
            catch (JSONException e)
            {
            }
	 		MsgDialog dialog=new MsgDialog(context,"封面","确定要设置这个封面吗？","取消","确定");
	 		final String url2=s;
	 		dialog.listener=new MsgDialog.MsgDialogListener()
	 		{
				@Override
				public void Select(String id) {
					// Only the "ok" button leads to Set; any other choice closes without a
					// request.
					if(id.equals("ok"))
                    {
                        Set(url2);
                    }
				}
				 
			};
			dialog.show();
	  }  
	};

    /**
     * Shows a one-item menu whose "del" entry calls Del for the pressed position; returning true
     * consumes the press so no click follows.
     */
    AdapterView.OnItemLongClickListener long_click=new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l)
        {
            ListDialog dialog=new ListDialog(context);
            dialog.show();
            dialog.setTitle("none");
            dialog.listener=new ListDialog.ListDialogListener()
            {
                @Override
                public void Select(String id, String value)
                {
                    dialog.dismiss();
                    if(id.equals("del"))
                    {
                            Del(position);
                    }
                }
            };

            JSONArray json=new JSONArray();
            try
            {
                json=new JSONArray("[{'id':'del','value':'删除'}]");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            dialog.SetJSON(json);
            return true;
        }
    };


    /**
     * Remembers the URL in cover for Set2, shows the blocking loader and posts sid, the column
     * name and the URL from a worker thread.
     */
    public void Set(final String url)
    {
        cover=url;
        Load.show(context);
        new Thread()
        {
            public void run()
            {
                Map<String, String> payMap = new HashMap<String, String>();
                payMap.put("sid", sid);
                payMap.put("colum", "home_cover");
                // The parameter url is used here because the local url string is declared only on
                // the next line.
                payMap.put("content", url);
                String url=getString(R.string.server)+"file/update.one.jsp";
                response=myURL.post(url,payMap);
                if(response.equals("error"))
                {
                    handler.sendEmptyMessage(-1);
                }
                else
                {
                    handler.sendEmptyMessage(SET);
                }
            }
        }.start();
    }

    /**
     * Closes the loader and hands the chosen URL back under "cover" in the launching intent, with
     * result code 9.
     */
    public void Set2()
    {
        Load.close();
        Intent intent=getIntent();
        Bundle bundle=new Bundle();
        bundle.putString("cover",cover);
        intent.putExtras(bundle);
        setResult(9,intent);
        finish();
    }

    /**
     * Created during field initialisation, so it is bound to the main thread's looper and its
     * cases may touch views.
     */
    Handler handler=new Handler()
    {
    	public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case GET:
                    PageLoaded();
                    hideLoading();
                    break;
                case SET:
                    Set2();
                    break;
                case -1:
                    user.NetError();
                    hideLoading();
                    break;
            }
		}
    };
    
	//加载更多动画
    public void showLoading()
	{
		loading.setVisibility(View.VISIBLE);
		// The linear interpolator keeps the loading icon turning at a constant speed.
		Animation animation= AnimationUtils.loadAnimation(context, R.anim.round_loading);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		((ImageView)loading.findViewById(R.id.loading_icon)).startAnimation(animation);
	}

	//停止动画
	public void hideLoading()
	{
		loading.setVisibility(View.GONE);
	}
	
	//网络加载
    public void PageLoad()
    {
    	showLoading();
    	new Thread()
    	{
	    	public void run()
	    	{
                // The current page number travels in the query, so page must be updated before
                // this runs.
                String url=getString(R.string.server)+"user/home.cover.jsp?uid="+uid+"&page="+page;
	    		response=myURL.get(url);
	    		if(response.equals("error"))
		        {
		            handler.sendEmptyMessage(-1);
		        }
	    		else
	    		{
	    			handler.sendEmptyMessage(GET);
	    		}
	    	}
    	}.start();
    	
    }

    public void PageLoaded()
    {
        // A reply shorter than 10 characters is treated as having no rows; the grid and flags are
        // left as they were.
        if(response.length()<10){hideLoading();return;}
        try
        {
        	 jsons2=null;
             jsons2 = new JSONArray(response);

        	 // With pageSize 30, a reply of 30 rows sets next to true, while 12 rows sets it to
        	 // false and ends paging.
        	 if(jsons2.length()<pageSize){next=false;}
        	 else{next=true;}
        	 
        	 for(int i=0;i<jsons2.length();i++)
        	 {
        		JSONObject m=jsons2.getJSONObject(i);
        	 	array.add(m);
        	 }
        	 
        	 if(jsons2.length()<pageSize){hideLoading();}
	    } catch (JSONException e){}
        
        adapter.setArray(array);
      	adapter.notifyDataSetChanged();
      	
		// Clearing the lock here re-enables NextCheck even when the reply failed to parse.
		lock=false;
    }

   	//滚动到底部时加载下一页
    public void NextCheck()
    {
		if(lock){return;}
		if(!next){return;}
		int total=array.size();
		last=gridview.getLastVisiblePosition();
		// Loads when the last visible cell is the last row: with 60 rows and last visible position
		// 59, 59+1>=60 requests page 3.
		if((last+1)>=total)
		{
			showLoading();
			lock=true;
    		page++;
    		PageLoad();
		}
    }

    //自定义监听
	private final class TouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
	    	// Reads the grid's scroll offset, which the rest of this method does not use.
	    	int scrollY=gridview.getScrollY();
	    	Log.i("event.getAction()",event.getAction()+"-"+event.getY());
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				NextCheck();
			}
			// Returning false leaves the touch to the grid, so scrolling still works.
			return false;
		}
	}


	//滚动事件监听 
    private final class ScrollListener implements AbsListView.OnScrollListener
    {
    	public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            switch (scrollState)
            {
	            // 当不滚动时
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	            	NextCheck();
	            	break;
            }
        }
        
        /**
         * This fires many times during a fling; the lock and next checks in NextCheck stop
         * repeated requests.
         */
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        	NextCheck();
        }
    }

    public void onClick(View v)
    {
        Bundle bundle=new Bundle();
        switch (v.getId())
        {
        }
    }
    
   
    public void Less()
    {
    	if(context==null){return;}
 		// Offers to open the top-up screen; only the "ok" choice starts PayActivity with the open
 		// transition.
 		final MsgDialog dlg=new MsgDialog(context,"提示","对不起，您的余额不足，请充值","取消","充值");
 		dlg.listener=new MsgDialog.MsgDialogListener()
 		{
			@Override
			public void Select(String id) {
				if(id.equals("ok"))
				{
					dlg.dismiss();
					startActivity(new Intent(CoversActivity.this,PayActivity.class));
					overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}
				if(id.equals("cancel")){}
			}
		};
		dlg.show();
    }
   
    
}
