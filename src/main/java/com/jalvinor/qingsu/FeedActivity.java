/*
 * Builds a screen that lists feed entries for one user. It reads request values through User, puts
 * them into a list URL, and passes that URL with a FeedAdapter to MyListView, which loads the
 * rows. Pull-to-refresh reloads the list. When the item value is "gift", the title changes, and if
 * a uid was passed in, a button opens a gift dialog for that uid. Leaving the screen stops the
 * shared VoicePlayer.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dialog.GiftsDialog;
import com.list.MyListView;
import com.ralvatia.GiftUtils;
import com.ralvatia.VoicePlayer;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.MyLog;
import tools.User;

public class FeedActivity extends MyActivity {
	User user;
	Context context;
	String url="";
	MyListView listview;
	MyTitle title;
	FeedAdapter adapter;
	SwipeRefreshLayout refresh;
	public LayoutInflater inflater;
	TextView title_button;
	int pageSize=20;
	String uid="";
	String id="";
	
	
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Manager.getInstance().addActivity(this);
	    setContentView(R.layout.calls);
	    context=this;
	    
		title=findViewById(R.id.title);
		title_button=findViewById(R.id.title_button);
		user=new User(context);
		String nick=user.Request("nick");
		// A missing nick falls back to a fixed word, so the title is never built from null.
		if(nick==null)nick="我";
		title.setText(nick+"的动态");
		
		
		
		
		 	
	    
	    user.Request("type");
	    
	    String talk=user.Request("talk");
	    if(talk==null)talk="0";
	    
	    String item=user.Request("item");
	    if(item==null)item="all";
	    
	    id=user.Request("id");
	    // id defaults to "0" so the query string always carries an id value.
	    if(id==null)id="0";
	    
	    
	    
	    user.getSID();
	    String uid2=user.Request("uid");
	    // uid2 keeps "0" when no uid was passed and only decides the gift button below, while uid
	    // falls back to getUID2, so with no uid the list shows the current user's own feed.
	    if(uid2==null)uid2="0";
	    
	    uid=user.Request("uid");
	    if(uid==null)uid=user.getUID2();
	    if(item.equals("gift")){
	    	title.setText(nick+"收到的礼物");
	    	// Example: opened with item=gift and no uid gives uid2 "0", so the button is hidden
	    	// and the list shows the current user's gifts.
	    	if(uid2.equals("0")){
	    		title_button.setVisibility(View.INVISIBLE);
	    	}else{
	    		title_button.setVisibility(View.VISIBLE);
		    	title_button.setText("赠送礼物");
	    	}
	    }
	    
	    
	    
	    // The page size is written into the query as 20; the other values come from the request or
	    // the defaults above.
	    url=context.getString(R.string.server)+"feed/list.jsp?uid="+uid+"&item="+item+"&page_size=20&talk="+talk+"&id="+id;
	    MyLog.show(url);
	    

		listview=findViewById(R.id.listview);
		refresh=findViewById(R.id.refresh);
		listview.setRefresh(refresh);
		
		adapter=new FeedAdapter(context);
		adapter.setListView(listview);  
		
		listview.setData(adapter, url);
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				listview.ReLoad();
			}
		});
			
	}
	/**
	 * Dispatches clicks by view id; title_button is the only id handled, and it opens the gift
	 * dialog.
	 */
	public void onClick(View v){
		int id=v.getId();
		if(id==R.id.title_button){
			Gift();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放语音资源
		VoicePlayer.getInstance(context).stop();
	}
	public void Gift(){
		// Both helpers target the same uid; a gift chosen in the dialog is handed to
		// giftUtils.show together with the dialog.
		final GiftUtils giftUtils=new GiftUtils(context,uid); 
		final GiftsDialog dlg=new GiftsDialog(context,uid);
		dlg.setListener(new GiftsDialog.GiftListener() {
			public void Select(String g_id, String price, String money,String gift) {
				giftUtils.show(dlg, g_id, price, money, gift);
			}
		});
		dlg.show();
		
	}
	
}
