/*
 * Renders list rows from the JSON objects the adapter holds in array, binding text, price, status
 * colours, a reply section and a voice waveform view for each position. Per-row display state
 * lives in those JSON objects (full_state, state, reply, btn, play), and every handler that edits
 * one calls notifyDataSetChanged so getView redraws from it. Touching a waveform drives the shared
 * YunPlayer singleton: a tap starts the voice or calls Click(), and a drag seeks. Scrolling of any
 * registered containers is paused while the playing row is being touched. Deleting goes from
 * del_click through a confirm dialog to Del, a background request and the handler, which calls
 * Del2 to reset the row.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.list.MyListView;
import com.list.MyNestedScrollView;
import com.list.MyViewPager;
import com.ralvatia.DisplayUtils;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.Load;
import com.my.RoundImageView;
import com.player.PlayView;
import com.player.YunPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class DubAdapter extends MyAdapter
 {
	/**
	 * Message code posted by the delete thread on success; the handler also accepts -1, posted
	 * when the server answers "error".
	 */
	static final int DEL=1;
	 
	public Context context;
	public LayoutInflater inflater;
	public JSONArray jsons;
	/**
	 * uid and sid come from User in the constructor, and myuid starts as a copy of uid.
	 */
	String uid="",sid="",myuid="0";
	
	/**
	 * Waveform width in pixels passed to PlayView.setData: screen width less 40dp, e.g. 1080 -
	 * dip2px(40) = 1080 - 120 = 960 at density 3.
	 */
	int max_width=0;
	boolean hide=false;
	
	VoiceBar voiceBar;
	public VoiceBar user_voice;
	public MyListView myListView;
	public MyNestedScrollView MyNestedScrollView;
	public MyViewPager MyViewPager;
	public User user;
	
	/**
	 * The context must be an Activity, because it is cast for the screen width and for the
	 * transition after starting the reply screen.
	 */
	public DubAdapter(Context con)
	{ 
		inflater=LayoutInflater.from(con); 
		context=con;
		user=new User(con);
		uid=user.getUID2();
		myuid=uid;
		sid=user.getSID2();
		
		max_width=DisplayUtils.getScreenWidthPixels((Activity)context)-dip2px(40);
		// Registers this adapter with the shared player instance.
		YunPlayer.getInstance(con).setAdapter(this);
		 
		String simpleName=context.getClass().getSimpleName();
		// hide is set only when the hosting class's simple name is exactly "UserAskActivity".
		if(simpleName.equals("UserAskActivity"))
		{
			hide=true;
		}
		 
	}
	 
	public void setMyListView(MyListView mylist)
	{
		myListView=mylist;
	}
	
	/**
	 * Written by the delete thread and read on the handler side; reply_id is captured from row pos
	 * before the thread starts.
	 */
	String response="",reply_id="";
	/**
	 * The switch runs on the handler's thread, so Del2 can touch views there.
	 */
	Handler handler=new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case -1:
				user.NetError();
				break;
			case DEL:
				Del2();
				break;
			}
		};
	};
	
	/**
	 * Requires pos to have been set by del_click first; the row's reply_id is read on the calling
	 * thread, then the request runs off it.
	 */
	public void Del()
	{
		
		Load.show(context);
		
		try {
			// If the row has no reply_id, the exception is swallowed and the previous reply_id
			// value is sent.
			reply_id=array.get(pos).getString("reply_id");
		} catch (JSONException e) { } 
		
		new Thread()
		{
			public void run() {
				 
				String server=context.getString(R.string.server);
				String url=server+"dub/reply.del.jsp?id="+reply_id;
				Log.e("--", "del:"+url);
				response=myURL.get(url);
			 
				if(response.equals("error"))
				{
					handler.sendEmptyMessage(-1); 
				}
				else
				{
					handler.sendEmptyMessage(DEL); 
				}
			}
		}.start();
	}
	
	/**
	 * Puts the row back in its unreplied form: reply "false" makes getView hide reply_div, and the
	 * btn label makes the reply button show again.
	 */
	public void Del2()
	{
		Load.close(); 

		try {
			JSONObject obj=array.get(pos);
			obj.put("reply", "false");
			obj.put("btn", "去录制");
			
			this.notifyDataSetChanged();
		} catch (JSONException e) { }
		
	}
	
	/**
	 * Updates the row's local state at once and refreshes, then reports the action to the server
	 * on a background thread without reading the response.
	 */
	public void Act(int Pos,String Act)
	{
		try {
			JSONObject json=array.get(Pos);
			id=json.getString("id"); 
			json.put("state", Act);  
			
			this.notifyDataSetChanged();
			
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		
		// Copied into a final local so the thread sends the id read here, even if the shared id
		// field changes before it runs.
		final String act_id = id;
		new Thread()
		{ 
			public void run() {
				
				String server=context.getString(R.string.server); 
				String url=server+"talk/act.jsp";
				url+="?uid="+uid+"&id="+act_id+"&act="+Act;  
				myURL.get(url);
				Log.e("123", "myurl:"+url);
			}
		}.start();
	}
	
	/**
	 * pos is the row chosen for deletion; id is shared by Act and the reply button's click
	 * handler.
	 */
	int pos=0;
	String id="";
	
	
	 
	 
	/**
	 * Returns the text inside the first [voice:...] tag, matched case-insensitively, e.g. "hi
	 * [voice:a.mp3]" gives "a.mp3"; with no tag it returns "".
	 */
	public String  getVoice(String p)
	{
		String rs="";
		Pattern p1 = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p1.matcher(p);
		if(m.find())
		{
			rs=m.group();
			rs=rs.replaceAll("\\[voice:|\\]", "");
		}
		return rs;
	}
	
	/**
	 * Same as getVoice but for the first [img:...] tag.
	 */
	public String  getImg(String p)
	{
		String rs="";
		Pattern p1 = Pattern.compile("\\[img:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p1.matcher(p);
		if(m.find())
		{
			rs=m.group();
			rs=rs.replaceAll("\\[img:|\\]", "");
		}
		return rs;
	}
	 
	/**
	 * Removes every voice and img tag; the text inside a tag may not contain brackets, so
	 * "[img:x]]" leaves the last "]" behind.
	 */
	public String  clearTag(String p)
	{ 
		Pattern p1 = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher m = p1.matcher(p);
		String result=m.replaceAll(""); 
		return result;
	}
	
	/**
	 * Reads every field up front into locals and only then binds the holder, so a JSON failure
	 * keeps the defaults for that key and all keys after it.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		Cache cache=null;
		
		String state="",title="",content="",price_text="",time="123";
		String state_text="",state_dub="stop",state_reply="stop";
		String time2="",nick="",head="",state2="";
		String voice="",voice_db="",btn="";
		int second=0;
		ArrayList<Integer> numList = new ArrayList<Integer>();
		String reply="";
		
		String full_state="";
		
		int length=0;
		
		try 
		{
			// Keys read in order; a missing key stops the reads at that point and shows the
			// exception in a toast.
			JSONObject json=array.get(position); 
 
			btn=json.getString("btn");		 
			
			reply=json.getString("reply");
			time=json.getString("time");   
			content=json.getString("content");
			content=URLDecoder.decode(content,"UTF-8");
			title=json.getString("title");
			title=URLDecoder.decode(title,"UTF-8");
			
			json.getString("id");
			state_dub=json.getString("state_dub"); 
			state_text=json.getString("state_text");
			state_reply=json.getString("state_reply");
			
			state2=json.getString("state_text2");
			price_text=json.getString("price_text");
			
			 
			// Tags are stripped before measuring, so length and the collapse test count only
			// visible text.
			content=clearTag(content);
			length=content.length();
			
			if(json.has("full_state"))
			{
				full_state=json.getString("full_state");
			}
			else
			{
				full_state="close";
			}
			
			time2=json.getString("time2");
			
			nick=json.getString("nick");
			 
			head=json.getString("head");
			voice=json.getString("voice");
			voice_db=json.getString("voice_db");
			
			
			second=json.getInt("second");
			
			json.getString("reply_id");
			
			
			// Rows without a state key are treated as stopped.
			state=json.has("state") ? json.getString("state") : "stop";
		 
		} 
		catch (JSONException e) 
		{
			MyToast.show(context, e.toString()); 
		}
		catch (UnsupportedEncodingException e) 
		{
		}
		 
		// Views are looked up once per new row and kept in a Cache tag, so recycled rows skip
		// findViewById.
		if(convertView == null)
		{
			cache=new Cache();
			convertView=inflater.inflate(R.layout.dub_item, parent,false);
			
			cache.title=(TextView) convertView.findViewById( R.id.title);
			cache.content=(TextView) convertView.findViewById(R.id.content);
			cache.price_text=(TextView)convertView.findViewById(R.id.price_text);	
			cache.time=(TextView) convertView.findViewById(R.id.time);
			cache.full=(TextView) convertView.findViewById(R.id.full);
			
			cache.root=convertView.findViewById(R.id.root); 
			cache.price_div=convertView.findViewById( R.id.price_div);
			
			cache.state=(TextView) convertView.findViewById(R.id.state);
			cache.state2=(TextView) convertView.findViewById(R.id.state2);
			cache.del=(TextView)convertView.findViewById( R.id.del);
			
			cache.reply_div=convertView.findViewById( R.id.reply_div);
			
			cache. time2=(TextView) convertView.findViewById(R.id.time2);
			cache.head=(RoundImageView) convertView.findViewById(R.id.head);
			cache.nick=(TextView) convertView.findViewById(R.id.nick);
			
			cache.play_view=(PlayView)convertView.findViewById( R.id.play_view);
			cache.btn_reply=(Button)convertView.findViewById( R.id.btn_reply);
			
			convertView.setTag(cache);
		}
		else
		{
			cache=(Cache) convertView.getTag();
		}
		 
		  
		cache.time.setText(time);
		cache.title.setText(title);
		cache.content.setText(content);
		
		
		// Text over 60 characters gets a toggle; collapsed, a 75-character text shows its first 59
		// characters plus "...", 62 in all.
		if(length>60)
		{
			cache.full.setVisibility(View.VISIBLE);
			
			if(full_state.equals("close"))
			{
				cache.content.setText(content.substring(0, 59) +"...");
				cache.full.setText("全文"); 
			}
			else
			{
				cache.content.setText(content);
				cache.full.setText("收起");
			}
			 
			// The row position travels in the content description and is parsed back in the click
			// handlers.
			cache.full.setContentDescription(position+"");	
			cache.full.setOnClickListener(full_click);
		}
		else
		{
			cache.full.setVisibility(View.GONE);
		}
	 
		 
		// Both an empty price and "0" hide the price block.
		if(price_text.equals("") || price_text.equals("0"))
		{
			cache.price_div.setVisibility(View.GONE);
		}
		else
		{
			cache.price_div.setVisibility(View.VISIBLE);
			cache.price_text.setText(price_text);
		}
		
		cache.state.setText(state_text); 
		
		// start gets green with white text; reply and finish both get grey.
		if(state_dub.equals("start"))
		{
			cache.state.setBackgroundResource(R.drawable.talk_green);
			cache.state.setTextColor(context.getResources().getColor(R.color.white));
		}  
		
		if(state_dub.equals("reply"))
		{
			cache.state.setBackgroundResource(R.drawable.talk_grey);
			cache.state.setTextColor(context.getResources().getColor(R.color.grey));
		}
		
		if(state_dub.equals("finish"))
		{
			cache.state.setBackgroundResource(R.drawable.talk_grey);
			cache.state.setTextColor(context.getResources().getColor(R.color.grey));
		}
		
		
		if(state_text.equals(""))
		{
			cache.state.setVisibility(View.GONE);
		}
		else
		{
			cache.state.setVisibility(View.VISIBLE);
		}
		
		// btn is checked after reply, so a non-empty btn shows the reply button even when the
		// reply section is visible, and an empty one hides it.
		if(reply.equals("false"))
		{
			cache.reply_div.setVisibility(View.GONE);
			cache.btn_reply.setVisibility(View.VISIBLE);
		}
		else
		{
			cache.reply_div.setVisibility(View.VISIBLE);
			cache.btn_reply.setVisibility(View.GONE);
			
			cache.time2.setText(time2);
		}
		
		if(btn.equals(""))
		{
			cache.btn_reply.setVisibility(View.GONE);
		}
		else
		{
			cache.btn_reply.setVisibility(View.VISIBLE);
			cache.btn_reply.setText(btn); 
		}
		
		cache.nick.setText(nick); 
		
		// Both views carry the adapter's own uid from User, the same value for every row.
		cache.nick.setContentDescription(uid);  
		cache.head.setContentDescription(uid); 
		
		Glide.with(context.getApplicationContext()).load(head).placeholder(R.drawable.empty_circle).into(cache.head);
		
		// The position lets touchListener find this row's JSON and compare it with the player's
		// play_id.
		cache.play_view.setTag(position);
		
		// An empty level list becomes "1", i.e. a single level; each comma-separated piece must
		// parse as an int, e.g. "3,5,2" gives [3, 5, 2].
		if(voice_db.equals(""))
		{
			voice_db="1";
		}
		
		if(!voice.equals(""))
		{
			 
			  String arr[] = voice_db.split(",");
		      for(String s: arr) 
		      { 
		    	  int i = Integer.parseInt(s);
		    	  numList.add(i);
		      }
	      
		      cache.play_view.setVisibility(View.VISIBLE); 
		      cache.play_view.setData(voice, second, numList,max_width);
		      cache.play_view.setOnTouchListener(touchListener);
		      
		      // Only loading, play, pause, stop and init change the waveform's look; play, pause,
		      // stop and init also reset its rate to 0.
		      if(state.equals("loading"))
		      {
		    	  cache.play_view.ViewLoading();
		      }
		      if(state.equals("play"))
		      {
		    	  cache.play_view.ViewPlay();
		    	  cache.play_view.setRate(0);
		      }
		      if(state.equals("pause"))
		      {
		    	  cache.play_view.ViewPause();
		    	  cache.play_view.setRate(0);
		      }
		      if(state.equals("stop") || state.equals("init"))
		      {
		    	  cache.play_view.ViewStop();
		    	  cache.play_view.setRate(0);
		      }
		      
		}
		else
		{
			cache.play_view.setVisibility(View.GONE);
		}
		
		 
		
	 
	  
		cache.btn_reply.setContentDescription(position+"");	
		cache.btn_reply.setOnClickListener(click);
		
		cache.play_view.UnLock();
		
		cache.state2.setText(state2);
		if(state_reply.equals("wait"))
		{
			cache.state2.setTextColor(this.context.getResources().getColor(R.color.yellow));
		}
		
		if(state_reply.equals("fail"))
		{
			cache.state2.setTextColor(this.context.getResources().getColor(R.color.red)); 
		}
		
		// Once state_reply is ok the delete control is hidden; any other value shows it.
		if(state_reply.equals("ok"))
		{
			cache.state2.setTextColor(this.context.getResources().getColor(R.color.green));
			cache.del.setVisibility(View.GONE);
		}
		else
		{
			cache.del.setVisibility(View.VISIBLE);
		}
		 
		cache.del.setContentDescription(position+"");
		cache.del.setOnClickListener(del_click);
		
		return convertView;
		 
	}
	
	/**
	 * Stops playback first, then remembers the row in pos; Del only runs when the dialog reports
	 * "ok".
	 */
	public View.OnClickListener del_click=new View.OnClickListener() 
	{ 
		@Override
		public void onClick(View v) {
			
			YunPlayer.getInstance(context).Stop();
			pos=Integer.parseInt(v.getContentDescription().toString());
			
			MsgDialog msg=new MsgDialog(context, "询问", "确定删除吗?", "取消", "删除");
			msg.listener=new MsgDialog.MsgDialogListener() 
			{ 
				@Override
				public void Select(String Action) 
				{ 
					if(Action.equals("ok"))
					{
						Del();
					}
				}
			};
			msg.show();
		}
	};
	
	
	/**
	 * Shared by every row: down_x holds the x of the last ACTION_DOWN, and move is set true once
	 * the finger has moved over 2 pixels from it.
	 */
	boolean move=false;
	float down_x=0; 
	
	/**
	 * Returns true for the events handled so the view keeps receiving MOVE and UP; the local pos
	 * shadows the delete field of the same name.
	 */
	View.OnTouchListener touchListener=new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			 PlayView pv=(PlayView)v;
		     int pos=(Integer) v.getTag();
		     
		     JSONObject json=array.get(pos);
		     String voice="",mode="",content="";
			 
			  try 
			  {
				voice=json.getString("voice"); 
				mode=json.getString("mode"); 
				content=json.getString("content_private");
			  } 
			  catch (JSONException e) { } 
		      
		      // play_id is -1 when the player has no row; otherwise it is the row position given
		      // to setPlayId.
		      int play_id=YunPlayer.getInstance(context).play_id;
		      
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pausing the containers' scrolling only for the playing row lets a horizontal
				// drag seek instead of scrolling the list.
				if(pos==play_id)
				{
					if(myListView!=null)
					{
						myListView.setScroll(false); 
					}
					
					if(MyNestedScrollView!=null)
					{
						MyNestedScrollView.setScroll(false);
					}
					
					if(MyViewPager!=null)
					{
						MyViewPager.setScroll(false);
					}
				}
				
				move=false;
				down_x=event.getX();
				break;
				
			case MotionEvent.ACTION_UP:
				
				// Scrolling is restored on every release, whether or not it was paused.
				if(myListView!=null)
				{
					myListView.setScroll(true);
				}
				
				if(MyNestedScrollView!=null)
				{
					MyNestedScrollView.setScroll(true);
				}
				
				if(MyViewPager!=null)
				{
					MyViewPager.setScroll(true);
				}
				
				// A release without movement counts as a tap; private rows only show their
				// content_private text and start nothing.
				if(!move)
				{
				    if(mode.equals("private")) 
				    {
				    	MyToast.show(context, content);
				    	return false;
				    }
				    
					// Nothing loaded or another row loaded: start this row's voice with answer id
					// "0"; same row: hand the tap to the player's Click().
					if(play_id==-1)
					{
						YunPlayer.getInstance(context).setPlayId(pos);
						YunPlayer.getInstance(context).setAnswerId("0");
						YunPlayer.getInstance(context).Play(voice);
						
					}
					else
					{
						if(pos==play_id)
						{
							YunPlayer.getInstance(context).Click();
						}
						else
						{
							YunPlayer.getInstance(context).setPlayId(pos);
							YunPlayer.getInstance(context).setAnswerId("0");
							YunPlayer.getInstance(context).Play(voice);
						}
					}
				}
				
				break;
 
			case MotionEvent.ACTION_MOVE:
				
				if(pos==play_id)
				{
					if(myListView!=null)
					{
						myListView.setScroll(false); 
					}
					
					if(MyNestedScrollView!=null)
					{
						MyNestedScrollView.setScroll(false);
					}
					
					if(MyViewPager!=null)
					{
						MyViewPager.setScroll(false);
					}
				}
				
				float move_x=event.getX();
				
				// Moves of 2 pixels or less count as still being a tap.
				if(Math.abs(move_x-down_x)<=2)
				{
					move=false;
				}
				else
				{
					move=true;
					// map the touch position on the waveform to a playback position
					float scale_move_x=(move_x-pv.width_icon);
					// E.g. move_x 300, width_icon 60, width_wavs 480, duration 48000 gives 240 *
					// 48000 / 480 = 24000; seeking happens only on the playing row.
					int num=(int) (scale_move_x*YunPlayer.getInstance(context).getDuration()/pv.width_wavs);
					
					if(pos==play_id)
					{
						YunPlayer.getInstance(context).seekTo(num);
					}
				} 
				
				break;
			}
			
			return true;
		};
	};
	 
	/**
	 * Opens DubReplyActivity for the tapped row, passing its id and its decoded content and
	 * remark.
	 */
	private View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View view)
		{
			String text="",remark="";
			 
			int position=Integer.parseInt(view.getContentDescription().toString());
			JSONObject obj=array.get(position);
			
			try 
			{
				text=obj.getString("content");
				text=URLDecoder.decode(text, "UTF-8");
				
				remark=obj.getString("remark");
				remark=URLDecoder.decode(remark, "UTF-8");
				
				// Also overwrites the shared id field; on a JSON failure the previous id is sent
				// as dub_id.
				id=obj.getString("id");
				
			} 
			catch (JSONException e) 
			{
			
			} catch (UnsupportedEncodingException e) 
			{
				 
			}
			
			 
			
			
			Intent intent=new Intent(context, DubReplyActivity.class);
			
			Bundle bundle=new Bundle();
			bundle.putString("dub_id", id);
			bundle.putString("content", text);
			bundle.putString("remark", remark);
			
			intent.putExtras(bundle); 
			context.startActivity(intent);
 
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			
		}
	};
	
	/**
	 * Flips the row's full_state from the label the toggle shows: the collapsed label gives
	 * "open", anything else "close", and getView redraws the row.
	 */
	View.OnClickListener full_click=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			
			int position=Integer.parseInt(v.getContentDescription().toString());
			JSONObject obj=array.get(position);
			
			String state=((TextView)v).getText().toString().equals("全文") ? "open" : "close";
			
			try {
				obj.put("full_state", state);
			} catch (JSONException e) {}
			
			notifyDataSetChanged();
			
		}
	};
 
	/**
	 * Stops the currently tracked user_voice and the shared VoicePlayer before the tapped bar
	 * takes over.
	 */
	private View.OnClickListener voice_click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(user_voice!=null)
			{
				user_voice.stop(); 
				VoicePlayer.getInstance(context).voice_stop();
			}
			voiceBar=(VoiceBar)v;
			
			voiceBar.click();
			
		}
	};
	
	/**
	 * Marks the row whose id equals the voice string as playing or not; an empty voice string is
	 * ignored.
	 */
	public VoicePlayer.Listener voice_listener=new VoicePlayer.Listener() {
		
		@Override
		public void start(String voice) {
			
			if(voice.equals(""))
			{
				return;
			}
			else
			{
				setJsonByID(voice, "play", "true");
			}
			
		}
		
		@Override
		public void stop(String voice) {
			
			if(voice.equals(""))
			{
				return;
			}
			else
			{
				setJsonByID(voice, "play", "false");
			}
			
		}
	};
	 
	/**
	 * Scans from the last row to the first and updates only the first match found, i.e. the last
	 * row with that id; it refreshes even when nothing matched.
	 */
	public void setJsonByID(String ID,String key,String value)
	{
		try {
			for(int i=array.size()-1;i>=0;--i)
			{
				JSONObject json=array.get(i);
				String id=json.getString("id");
				 
				if(id.equals(ID))
				{
					json.put(key, value);
					break;
				}
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Rounds to the nearest pixel: 40dp at density 1.5 is 60.5, giving 60.
	 */
	public int dip2px(float dip)
	{ 
		float density = context.getResources().getDisplayMetrics().density;    
		int px = (int) (dip*density + 0.5f);    
		return px; 
	}
	
	/**
	 * Sets play to "false" on every row and redraws; with no array it does nothing.
	 */
	public void StopAllVoice()
	{
		if(array==null)
		{
			return ;
		}
	 
		try 
		{
			for(int i=array.size()-1 ;i>=0	;--i)
			{
				JSONObject json=array.get(i);  
				json.put("play", "false");
			} 
			
		} 
		catch (JSONException e) { 
			MyToast.show(context, e.toString());
		} 
		
		this.notifyDataSetChanged(); 
	}
	
	/**
	 * Holds one row's looked-up views, stored as the row view's tag in getView.
	 */
	private final class Cache 
	{
		public TextView title;
		public TextView content;
	 
		TextView price_text;  
		public TextView time;
		TextView full;
		 
		View root,price_div;
		TextView state,del,state2;
		
		View reply_div;
		TextView time2;
		RoundImageView head;
		TextView nick;
		PlayView play_view;
		
		Button btn_reply;
	}

	
}
