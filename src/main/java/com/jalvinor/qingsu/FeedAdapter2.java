/*
 * Turns the feed JSON rows held in MyAdapter's array into two row layouts: text rows (ask, answer
 * and any other item) with an optional title, text and voice bar, and gift rows with the other
 * party's nickname and a gift image. showPublic fills the shared header and wires the click
 * listeners, which later read back the position or uid it stored in a view's tag or content
 * description. Voice state is kept as a "play" key in each row's JSON. voice_listener writes it
 * through setJsonByID, and getViewSay reads it on every bind, so recycled rows start or stop
 * correctly. The more menu offers delete on the current user's own rows and report on everyone
 * else's.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.list.MyAdapter;
import com.ralvatia.DisplayUtils;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.Say;
import tools.User;
import tools.myURL;

public class FeedAdapter2 extends MyAdapter {
	public LayoutInflater inflater;
	public Context context;
	public User user;
	public JSONArray jsons;
	public VoiceBar user_voice;
	VoiceBar voiceBar;
	
	/**
	 * Row type ids; getViewTypeCount must cover every value getItemViewType can return so that
	 * ListView recycles views only between matching layouts.
	 */
	final int ask = 0;
	final int answer = 1;
	final int text = 2;
	final int gift = 3;
	final int image =4;
	
	
	int max_width;
	String sid="";
	public FeedAdapter2(Context context) {
		super();
		inflater = LayoutInflater.from(context);
		this.context = context;
		user=new User(context);
		sid=user.getSID2();
		// Voice bars may grow to five sixths of the screen width, for example 900 px on a 1080 px
		// screen; the cast requires the context to be an Activity.
		max_width=DisplayUtils.getScreenWidthPixels((Activity)context) * 5 / 6;
	}

	//====================================================
	public void setUserVoice(VoiceBar voicebar){
		this.user_voice=voicebar;
	}
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	   
	
	@Override
	public int getItemViewType(int position) {
		int type;
		JSONObject  json=array.get(position);
		 
		String item="";
		try {
			item = json.getString("item");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		// Any item other than ask, answer or gift, or a missing item key (which leaves ""), is
		// treated as text; for example, "image" maps to 2.
		type=text;
		if(item.equals("ask")) type=ask;
		if(item.equals("answer")) type=answer;
		if(item.equals("gift")) type=gift;
		return type;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		int type=getItemViewType(position);
		
		// ask, answer and text share the feed_text layout, so a recycled view of any of these
		// three can be cast to CacheSay.
		if(type==ask||type==answer||type==text){
			convertView=getViewSay(position,convertView,arg2);
		}
		if(type==gift){
			convertView=getViewGift(position,convertView,arg2);
		}
		return convertView;
	}
	
	
	
	
	public void showPublic( View view,Cache cache,JSONObject json,int position){
		// The keys are read in order inside one try, so a missing key leaves it and every later
		// field at "".
		String nick="",head="",time="",uid="",item_text="";
		try {
			uid = json.getString("uid");
			json.getString("gender");
			json.getString("age");
			head = json.getString("head");
			time = json.getString("time");
			nick = json.getString("nick");
			item_text=json.getString("item_text");
		} catch (JSONException e) {}
		
		// The position is stored as a string so content_click can parse it back.
		view.setContentDescription(position+"");
		view.setOnClickListener(content_click);
		
		Glide.with(context.getApplicationContext())
		.load(head)
		.placeholder(R.drawable.empty_circle)
		.into(cache.head);
		

		// The tag gives the menu its row position, and the uid in the description lets more_click
		// tell whether the row belongs to the current user.
		cache.more.setTag(position);
		cache.more.setOnClickListener(more_click);
		cache.more.setContentDescription(uid);
		
		cache.nick.setText(nick);
		cache.nick.setOnClickListener(user_click);
		cache.nick.setContentDescription(uid);
		
		
		cache.head.setOnClickListener(user_click);
		cache.head.setContentDescription(uid);
		
		cache.item.setText(item_text);
		
		cache.time.setText(time);
		cache.age.setVisibility(View.GONE);
		 
	}
	public View getViewGift(int position,View convertView,ViewGroup arg2){
		CacheGift cache;
		JSONObject  json=null;
		String uid2="",nick2="",title="",img="";
		try {
			json=array.get(position);
			
			title=json.getString("title");
			 
 
			// content holds URL-encoded JSON whose nick, uid and file fields describe the other
			// party and the gift image.
			String my=URLDecoder.decode(json.getString("content"),"UTF-8");
			
			json.getString("id");
			json.getString("item");
			
			JSONObject  jsons=new JSONObject(my);
			 
			nick2=jsons.getString("nick");
			uid2=jsons.getString("uid");
			img=jsons.getString("file"); 
			
			
		} catch (JSONException | UnsupportedEncodingException e1) {
		}
		// Views are looked up once per inflated row and kept in the tag; later binds reuse the
		// CacheGift.
		if (convertView == null) {
			cache = new CacheGift();
			convertView = inflater.inflate(R.layout.feed_gift, arg2, false);
			
			cache.head = convertView.findViewById(R.id.head);
			cache.time=convertView.findViewById(R.id.time);
			cache.more = convertView.findViewById(R.id.more);
			cache.nick=convertView.findViewById(R.id.nick);
			cache.nick2=convertView.findViewById(R.id.nick2);
			cache.img=convertView.findViewById(R.id.img);
			cache.title=convertView.findViewById(R.id.title);
			
			
			
			cache.item = convertView.findViewById(R.id.item);
			cache.age=convertView.findViewById(R.id.age);
			
			convertView.setTag(cache);
		} else {
			cache = (CacheGift) convertView.getTag();
		}
		this.showPublic(convertView, cache, json,position);
		
		
		
		cache.nick2.setText(nick2);
		cache.nick2.setOnClickListener(user_click);
		cache.nick2.setContentDescription(uid2); 
		cache.title.setText(title);
		cache.title.setVisibility(View.GONE);
		
		// The gift image URL is server_img + "gift/" + file.
		Glide.with(context.getApplicationContext())
		.load(context.getString(R.string.server_img)+"gift/"+img)
		.placeholder(R.drawable.empty_gift)
		.into(cache.img);
		
		return convertView;
	}
	
	
	public View getViewSay(int position,View convertView,ViewGroup arg2){
		CacheSay cache;
		JSONObject  json=null;
		String content="",voice="",title="",id="";
		boolean play=false;
		try {
			json = array.get(position);
			title=json.getString("title");
			content=json.getString("content");
			content=URLDecoder.decode(content,"UTF-8");
			// The voice file is taken from the decoded content before clearTag strips the markers
			// for display.
			voice=getVoice(content);
			id=json.getString("id");
			json.getString("item");
			// "play" exists only after voice_listener has written it; org.json's getBoolean also
			// accepts the string "true" or "false" that setJsonByID stores.
			if(json.has("play")) {
				play=json.getBoolean("play");
			} 
		} catch (JSONException | UnsupportedEncodingException e1) {}
		if (convertView == null) {
			cache = new CacheSay();
			convertView = inflater.inflate(R.layout.feed_text, arg2, false);
			
			cache.head = convertView.findViewById(R.id.head);
			cache.time=convertView.findViewById(R.id.time);
			cache.more = convertView.findViewById(R.id.more);
			cache.nick=convertView.findViewById(R.id.nick);
			cache.title=convertView.findViewById(R.id.title);
			cache.content=convertView.findViewById(R.id.content);
			cache.item = convertView.findViewById(R.id.item);
			cache.age=convertView.findViewById(R.id.age);
			cache.voice_bar=convertView.findViewById(R.id.voice_bar);
			 
			convertView.setTag(cache);
		} else {
			 
			cache = (CacheSay) convertView.getTag();
		}
		this.showPublic(convertView, cache, json,position);
		
		
		if(title.equals("")){
			cache.title.setVisibility(View.GONE);
		}else{
			cache.title.setText(title);
			cache.title.setVisibility(View.VISIBLE);
		}
		 
		 
		// clearTag removes [voice:...] and [img:...] markers so only the text is shown.
		cache.content.setText(clearTag(content));
		if(voice.equals("")){
			cache.voice_bar.setVisibility(View.GONE);
		}else{
			cache.voice_bar.setVisibility(View.VISIBLE);
			cache.voice_bar.setData(context.getString(R.string.voice_answer)+voice);
		}
		
		
		// Width, listener, position and id are set on every bind because the bar may come from
		// another row.
		cache.voice_bar.setMaxWidth(max_width);
		cache.voice_bar.setListener(voice_listener);
		cache.voice_bar.setContentDescription(position+"");
		cache.voice_bar.id=id;
		// The saved play flag is applied on each bind so a reused bar does not keep the state of
		// its previous row.
		if(play==false )cache.voice_bar.stop();
		if(play==true )cache.voice_bar.start();
		
		cache.voice_bar.setOnClickListener(voice_click);
		return convertView;
	}
	/**
	 * When a user voice bar was set through setUserVoice, it and the player are stopped before the
	 * tapped bar toggles; the tapped bar is remembered in voiceBar.
	 */
	private View.OnClickListener voice_click=new View.OnClickListener() {
		public void onClick(View v) {
			if(user_voice!=null){
				user_voice.stop();
				VoicePlayer.getInstance(context).voice_stop();
			}
			VoiceBar bar=(VoiceBar) v;
			voiceBar=bar;
			bar.click();
		}
	};
	
	
	/**
	 * Marks the matching row as playing or stopped so getViewSay restores it after scrolling; an
	 * empty string is ignored.
	 */
	public VoicePlayer.Listener voice_listener=new VoicePlayer.Listener() {
		public void start(String url) {
			if(url.equals("")) return;
			setJsonByID(url,"play","true");
		} 
		public void stop(String url) {
			if(url.equals("")) return;
			setJsonByID(url,"play","false");
		}
	};
	
	
	/**
	 * Scans from the end and updates only the first match it meets, so with duplicate ids only the
	 * last such row changes; the list is refreshed even when a read fails.
	 */
	public void setJsonByID(String id,String k,String v){
		try {
			for(int i=array.size()-1;i>=0;i--){
				JSONObject json2=array.get(i);
				String v2=json2.getString("id");
				if(v2.equals(id)){
					json2.put(k, v);
					break;
				}
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		} 
		this.notifyDataSetChanged();
	}
	/**
	 * Clears the play flag on every row and redraws; a null array does nothing.
	 */
	public void StopAllVoice(){
		if(array==null)return;
		try {
			for(int i=array.size()-1;i>=0;i--){
				JSONObject json2=array.get(i);
				json2.put("play", "false");
			}
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		} 
		
		this.notifyDataSetChanged();
	}

	/**
	 * Written by Del, which hands a copy of it to its background request.
	 */
	String id="";
	/**
	 * Opens ReportActivity with the row's uid and its decoded content behind a fixed marker as the
	 * remark.
	 */
	public void Report(int position){
		String content = null;
		String uid = null;
		
		try { // 查询出用户的信息
			JSONObject json = array.get(position);
			uid =json.getString("uid");  
			content=json.getString("content");
			content=URLDecoder.decode(content,"UTF-8");
			 
		} catch (Exception e) {}
		Intent intent = new Intent(context, ReportActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid);
		bundle.putString("remark", "feed-----------"+content);
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	public void Del(int position){
		 
		try {
			JSONObject json = array.get(position);
			id =json.getString("id");
		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		} 
		// The row is removed from the list and redrawn before the server request is sent.
		array.remove(position); 
		notifyDataSetChanged();  
		
		// The id is copied into a final local because the thread captures it and a later Del can
		// overwrite the field.
		final String del_id=id;
		new Thread() {
			public void run() {
				String url = context.getString(R.string.server)+"feed/del.jsp?sid="+sid+"&id="+del_id;
				MyLog.show(url);
				myURL.get(url);
			}
		}.start();
		
	}
	
	
	
	
	/** 点击图标 */
	private View.OnClickListener more_click = new View.OnClickListener() {
		public void onClick(View v) {
			// The position comes from the tag set in showPublic and is captured by the menu
			// listener created for this click.
			int position = (Integer) v.getTag();
			final ListDialog dialog = new ListDialog(context);
			dialog.show();
			dialog.setTitle("none");
			dialog.listener = new ListDialog.ListDialogListener() {
				public void Select(String id, String label) {
					dialog.dismiss();
					if(id.equals("report")){ Report(position); }
					if(id.equals("delete")){  Del(position);}
				}
			};
			
			String json="";
			String uid = (String) v.getContentDescription();
			String sid = user.getUID2();
			// A UID2 of "0" is mapped to "" so it never matches a row. Example: UID2 "0" and a row
			// uid of "0" give no match, so the menu offers report.
			if(sid.equals("0"))sid="";
			// org.json accepts the single-quoted keys and values in these literals.
			if (uid.equals(sid))  json= "[{'id':'delete','value':'删除'}]";
			else json= "[{'id':'report','value':'举报'}]"; 
			JSONArray array = new JSONArray();
			try {
				array = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dialog.SetJSON(array);
			
		}
	};
	
	/** 进入用户界面 */
	private View.OnClickListener user_click = new View.OnClickListener() {
		public void onClick(View v) {
			String uid = (String) v.getContentDescription();
			// Empty or negative uids are ignored; uid "0" marks an anonymous sender and shows a
			// message instead of opening a profile.
			if (uid == null || uid.isEmpty() || Integer.parseInt(uid) < 0)return;
			Intent intent = new Intent(context, UserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid",uid);
			intent.putExtras(bundle);
			if(uid.equals("0")){
				Say.show(context, "info", "对方匿名赠送");
			}else{
				context.startActivity(intent);
			}
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			
		}
	};
	
	
/** 查看原图 */
	private View.OnClickListener photo_click = new View.OnClickListener() {
		public void onClick(View v) {
			String uid = null, index = "0";
			String id="";
			// The position comes from the view id and the picture index from its content
			// description.
			int position = v.getId();
			index = (String) v.getContentDescription();
 
			try {
				JSONObject json = array.get(position);
				uid = json.getString("uid");
				  id = json.getString("id");
			} catch (Exception e) {}
			  
			Intent it = new Intent(context, PhotoViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", uid);
			bundle.putString("id", id);
			bundle.putString("p", index);
			it.putExtras(bundle);
			Log.i("" ,"uid:"+uid+"id:"+id+"index:"+index);
			context.startActivity(it);
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	};
	/** 查看说说 */
	public View.OnClickListener content_click=new View.OnClickListener() {
		 
		public void onClick(View v) {
			// The position was stored as the row view's content description by showPublic.
			int position=Integer.parseInt(v.getContentDescription().toString());
			 
			String item="";
			String remark="";
			JSONObject json;
			Bundle bundle=new Bundle(); 
			try {
				json = array.get(position);
				item=json.getString("item");
				remark=json.getString("remark");
			    // For ask rows the remark is JSON carrying talk_id; answer rows also carry
			    // answer_id. Other items open nothing.
			    if (item.equals("ask")){ 
			    	Intent intent=new Intent(context, TalkActivity.class);
			    	JSONObject ask_json=new JSONObject(remark);
			    	String talk_id=ask_json.getString("talk_id");
			    	bundle.putString("talk_id", talk_id); 
					intent.putExtras(bundle); 
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			    if (item.equals("answer")) {
			    	Intent intent=new Intent(context, TalkActivity.class);
			    	JSONObject ask_json=new JSONObject(remark);
			    	String talk_id=ask_json.getString("talk_id");
			    	String answer_id=ask_json.getString("answer_id");
			    	bundle.putString("talk_id", talk_id); 
			    	bundle.putString("answer_id", answer_id); 
					intent.putExtras(bundle); 
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				} 
				
			
			} catch (JSONException e) {
				MyToast.show(context, remark+"--"+e.toString());
			}
			
			 
		}
	};

	
	/**
	 * Holds the header views shared by both row layouts; the subclasses add their own views.
	 */
	class Cache {
		public RoundImageView head;
		public TextView nick;
		public TextView age;
		public TextView address;
		public TextView time;
		public ImageView more;
		public TextView item;
		
	}
	class CacheSay extends Cache{
		VoiceBar voice_bar;
		TextView content,title;
	}
	class CacheGift extends Cache{
		ImageView img;
		TextView nick2,title;
	}
	public String getVoice(String content){
		// Returns the file name from the first [voice:...] marker, or "" if there is none.
		// Example: "[voice:a.amr] hi" gives "a.amr".
		String regex = "\\[voice:[^\\[\\]]+\\]";
		Pattern pattern=Pattern.compile(regex,Pattern.CASE_INSENSITIVE);    // 对字符串作一个传递 看它是否匹配
		Matcher matcher = pattern.matcher(content); // 获取 matcher 对象 
		String result="";
		while (matcher.find()) {
			result=matcher.group().replaceAll("\\[voice:|\\]", "");
			break;
		}
		return result;
	}
	public String clearTag(String content){
		// Example: "hi [img:p.jpg]there" becomes "hi there".
		String regex = "\\[(voice|img):[^\\[\\]]+\\]";
		Pattern pattern=Pattern.compile(regex,Pattern.CASE_INSENSITIVE);    // 对字符串作一个传递 看它是否匹配
		Matcher matcher = pattern.matcher(content); // 获取 matcher 对象 
		String result="";
		result=content;
		result=matcher.replaceAll("");
		return result;
	}

	
}
