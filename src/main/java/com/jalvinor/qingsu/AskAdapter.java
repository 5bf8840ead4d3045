/*
 * Binds each question row's JSON (author, title, content, answer count, price, state) to a
 * recycled ask_item view and routes taps. Row clicks open TalkActivity, author clicks open
 * UserActivity, and the "全文"/"收起" toggle expands or collapses long content. Every handler changes
 * the row's JSONObject in the inherited array and calls notifyDataSetChanged(), so getView()
 * rebuilds the view from that data. Delete asks for confirmation and removes the row locally,
 * while other actions update the row's state at once and send the change to the server on a
 * background thread. Voice playback callbacks set each row's "play" flag by id.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.MsgDialog;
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

import tools.MyToast;
import tools.User;
import tools.myURL;

public class AskAdapter extends MyAdapter {

	public LayoutInflater inflater;
	public Context context;
	/**
	 * View holder stored in the row view's tag, so a recycled view skips the findViewById lookups;
	 * getView sets every field on each call because a reused view still shows the previous row's
	 * data.
	 */
	private final class Cache
	{
		public RoundImageView head;
		public TextView nick;
		TextView answer_num;
		TextView full;
		TextView price_text;
		public TextView title;
		View root;
		View answered;
		View price_div;
		TextView state;
		public TextView content;
		public TextView time;
	}
	public User user;	
	public JSONArray jsons;
	String uid="",sid="";
	public VoiceBar user_voice;
	String myuid="0";
	
    /**
     * Screen width minus 40dp in pixels, computed once in the constructor.
     */
    int max_width=0;
    private View.OnClickListener user_click = new View.OnClickListener() {
 		 public void onClick(View v) {  				 
 			      // The author id set by getView, negative when the post is anonymous; a negative
 			      // id shows a toast instead of opening the profile, though the transition
 			      // animation is applied either way.
 			      String uid=(String)v.getContentDescription();
 					Intent intent =new Intent(context,UserActivity.class);
 					Bundle bundle=new Bundle();
 				    bundle.putString("uid",uid);
 					intent.putExtras(bundle);
 					if (Integer.parseInt(uid)<0){
 	 					MyToast.show(context,"对方匿名发布"); 						
 					} else {
 						context.startActivity(intent);
 					}
 					((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
 						        R.anim.activity_open_exit);
 		 }
 	};
 	
	private View.OnClickListener click = new View.OnClickListener() {
		 public void onClick(View v) {
			 // getView stores the question id in the row view's content description, and it is
			 // passed on as "talk_id".
			 String id=(String)v.getContentDescription();
		
				Intent intent =new Intent(context,TalkActivity.class);
					 			
				
				Bundle bundle=new Bundle();
			    bundle.putString("talk_id",id);
				intent.putExtras(bundle);
										
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.activity_open_enter,
					        R.anim.activity_open_exit);
		 }
	};
	
	// The tag holds the action; "del" asks for confirmation before removing the item
	View.OnClickListener act_click=new View.OnClickListener() {
		 public void onClick(View v) {
			 // The content description holds the row position as a string and the tag holds the
			 // action name.
			 int position=Integer.parseInt((String)v.getContentDescription());
			 String act=v.getTag().toString();
			 if (act.equals("del"))
				 AskDel(position,act);
			 else
				 Act(position,act);
		 }
	};
	
    /**
     * True only when the adapter is built by a context whose class simple name is
     * "UserAskActivity"; getView then hides other users' anonymous posts.
     */
    boolean hide=false;
	public AskAdapter(Context _context)
	{
		inflater= LayoutInflater.from(_context);
		context=_context;

		user=new User(context);
		uid=user.getUID2();
		myuid=uid;
		sid=user.getSID2();
        // Example: 1080px screen at density 2.75 gives 1080 - 110 = 970.
        max_width=DisplayUtils.getScreenWidthPixels((Activity)context)-dip2px(40);
        if (context.getClass().getSimpleName().equals("UserAskActivity"))
        	hide=true;
	}
	
	/**
	 * Reads the row's fields in order inside one try, so a missing key stops parsing there and
	 * every later field keeps its default (time "123", empty strings, zero answers).
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{ 	
		String answers="";
		String time="123";
		String uid=""; 
		String nick=""; 
		String anon="";
		String head=""; 
		String title=""; 
		String content=""; 
		String id=""; 
		String state="",state_text="";
		int answer_num=0;
		JSONObject json;		
		
		String price_text="";
		int cnt=0;
		String full_state="";
        try{
        	json=array.get(position);
        	uid=json.getString("uid");
        	
        	anon=json.getString("anon");
        	// Marking anonymity with a leading minus lets user_click and the visibility check
        	// below tell anonymous authors apart without another field; id 42 becomes "-42".
        	if (anon.equals("yes"))
        		uid="-"+uid;
        	
        	nick=json.getString("nick");
        	String name=json.getString("name");
        	String gender=json.getString("gender");
        	String age=json.getString("age");
        	head=json.getString("head"); 
        	time=json.getString("time"); 		
        	content=json.getString("content");
        	// Title and content arrive URL-encoded and are decoded as UTF-8 before tags are
        	// stripped and lengths measured.
        	content=URLDecoder.decode(content,"UTF-8");
        	title=json.getString("title");
        	title=URLDecoder.decode(title,"UTF-8");
        	
        	id=json.getString("id"); 
        	state=json.getString("state"); 	
        	state_text=json.getString("state_text"); 
        	answer_num=json.getInt("answer_num");
        	price_text=json.getString("price_text");
        	String yuyin=getVoice(content); 		
        	content=clearTag(content);
        	boolean play=false;
        	if (json.has("play"))
        		play=json.getBoolean("play");
        	// Length is taken after clearTag, so voice and image tags do not count toward the
        	// 60-character fold limit.
        	cnt=content.length();
        	answers=json.getString("answers"); 
        	if (json.has("full_state"))
        	   full_state=json.getString("full_state");
        	else
        	   full_state="close";
        }catch(JSONException e){}
        catch(UnsupportedEncodingException e){}
		
		
		Cache  cache = null;		
		
		if (convertView==null)//没有说明不可以复用
		{				
			cache=new Cache();
					
				convertView = inflater.inflate(R.layout.ask_item, parent, false); 
				
				
				cache.nick = (TextView) convertView.findViewById(R.id.nick);
				cache.head = (RoundImageView) convertView.findViewById(R.id.head);
				cache.title = (TextView) convertView.findViewById(R.id.title);
				cache.content = (TextView) convertView.findViewById(R.id.content);
				cache.answer_num = (TextView)convertView.findViewById(R.id.answer_num);
				cache.price_text = (TextView)convertView.findViewById(R.id.price_text);
				cache.time = (TextView) convertView.findViewById(R.id.time);
				cache.full = (TextView) convertView.findViewById(R.id.full);
				cache.root=convertView.findViewById(R.id.root);
				cache.answered=convertView.findViewById(R.id.answered);
				cache.price_div=convertView.findViewById(R.id.price_div);
				cache.state = (TextView) convertView.findViewById(R.id.state);

				
				convertView.setTag(cache);	
								
		}else
		{
			cache=(Cache) convertView.getTag();
		}	
       
        // Zero answers uses INVISIBLE rather than GONE, so the view keeps its space in the layout.
        if (answer_num==0) {
        	cache.answer_num.setText("");   
        	cache.answer_num.setVisibility(View.INVISIBLE);
        	
        } else {
        	cache.answer_num.setText(answer_num+"个回答");     
        	cache.answer_num.setVisibility(View.VISIBLE);
        }
        cache.nick.setText(nick); 
        cache.nick.setContentDescription(uid);
        cache.head.setContentDescription(uid);
        
        cache.nick.setOnClickListener(user_click);
        cache.head.setOnClickListener(user_click);
        
        
        
        convertView.setContentDescription(id);
        convertView.setOnClickListener(click);
        cache.time.setText(time); 			
        
        Glide.with(context.getApplicationContext()).load(head)
		.placeholder(R.drawable.empty_circle)
		.into(cache.head);
        cache.title.setText(title);        
        
        cache.content.setText(content); 
        // Content over 60 characters gets the toggle; when closed it shows the first 59 characters
        // plus "...", and rows without a stored full_state count as closed.
        if (cnt>60){
        	cache.full.setVisibility(View.VISIBLE);
        	if (full_state.equals("close")) {
        	  cache.content.setText(content.substring(0, 59)+"...");
        	  cache.full.setText("全文");
        	} else {
        	  cache.content.setText(content);
        	  cache.full.setText("收起");
        	}
        	// Row position is passed through the content description so full_click can find the
        	// JSONObject to change.
        	cache.full.setContentDescription(""+position);
        	cache.full.setOnClickListener(full_click);
        } else
        	cache.full.setVisibility(View.GONE);
        
        // With hide set, an anonymous row stays visible only for its own author: myuid "42"
        // matches Math.abs(-42) and gets the "only visible to me" label, and any other viewer's
        // row is GONE.
        if (anon.equals("yes")&&hide) {
        	if (Integer.parseInt(myuid)==Math.abs(Integer.parseInt(uid))) {
        	  cache.nick.setText("匿名发布 仅自己可见");
        	  cache.root.setVisibility(View.VISIBLE);
        	} else
        	  cache.root.setVisibility(View.GONE);	
        } else
        	cache.root.setVisibility(View.VISIBLE);	
        
        // Wrapping the uid in commas keeps id 42 from matching inside 142; answers ",7,42,"
        // contains ",42," and shows the answered marker.
        String key=","+myuid+",";
        if (answers.indexOf(key)!=-1)        	
        	cache.answered.setVisibility(View.VISIBLE);
        else
        	cache.answered.setVisibility(View.GONE);
        
        // An empty or "0" price hides the whole price block.
        if (price_text.equals("")||price_text.equals("0"))
        	cache.price_div.setVisibility(View.GONE);
        else {
        	cache.price_div.setVisibility(View.VISIBLE);
        	cache.price_text.setText(price_text);
        }
        
        cache.state.setText(state_text);        
        // Only "start" gets the green badge with white text; any other state, including an empty
        // one from a failed parse, is grey.
        if (state.equals("start")) {
        	cache.state.setBackgroundResource(  R.drawable.talk_green);
        	cache.state.setTextColor(context.getResources().getColor(R.color.white));
        } else {
        	cache.state.setBackgroundResource(  R.drawable.talk_grey);
        	cache.state.setTextColor(context.getResources().getColor(R.color.grey));
        }
        
        
        return convertView;
	}//getView
	String id="";
	  View.OnClickListener full_click=new View.OnClickListener() {
	   		 public void onClick(View v) {
	   			   String sel=v.getContentDescription().toString();
	   			   // The position comes from the content description set in getView.
	   			   int a=Integer.parseInt(sel);
	   			   JSONObject json=array.get(a);
	   			   TextView tv=(TextView)v;
	   			   String state="close";
	   			   // The next state is chosen from the label being shown: "全文" means the row is
	   			   // folded, so it opens, and any other label closes it.
	   			   if (tv.getText().toString().equals("全文"))
	   		   	        state="open";
	   			   try {
	   			     json.put("full_state", state);
	   			   } catch(JSONException e){
	   				   
	   			   }
   			   // Redraws all rows so getView applies the new full_state.
   			   notifyDataSetChanged();
	   		 }//click
	   	   };
	public void AskDel(  int _position,String state){		
			final int position=_position;
            // Runs on the UI thread, since it builds a dialog from the adapter's context.
            MsgDialog dialog=new MsgDialog(context,"温馨提示","确定删除吗？","","取消","确定");
			dialog.listener=new MsgDialog.MsgDialogListener(){
			    public void Select(String str){
			    	// Only the "ok" choice removes the row, and only from the local list; no
			    	// server request is made here.
			    	if (str.equals("ok"))  {
					  array.remove(position); 
					  notifyDataSetChanged();
					}			    
			    }			
			};
            dialog.show();
	}//AskDel
	
	/**
	 * Updates the row state and redraws at once, then sends the action on a background thread. The
	 * request sends the id read just above, copied before the thread starts.
	 */
	public void Act(int position,String state){
		
		
		try {
			
			JSONObject json=array.get(position);
			
			id=json.getString("id");
			json.put("state", state);
			notifyDataSetChanged();
		}catch(JSONException e){MyToast.show(context, e.toString());}	
		 final String act=state;
		 final String act_id=id;
		new Thread() {
	        public void run() {
	        	
               // The action is sent as a GET carrying the uid read at construction, the copied row
               // id and the action name; the response is not read.
               String myurl=context.getString(R.string.server)+"talk/act.jsp";
               myurl+="?uid="+uid+"&id="+act_id+"&act="+act;
               myURL.get(myurl);	
               Log.e("123","myurl:"+myurl);
               
	        }
		}.start();
	}//Act
	

	
	
	/**
	 * Returns the text inside the first [voice:...] tag, matched case-insensitively, or "" when
	 * none; "[voice:a.mp3]hi" gives "a.mp3".
	 */
	public String getVoice(String word) {
		   String patternStr="\\[voice:[^\\[\\]]+\\]";
		   Pattern pt= Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		   Matcher m= pt.matcher(word);
		   if (m.find()){
		     String tmp= m.group(); 
		     return tmp.replaceAll("\\[voice:|\\]","");
		   } 
		return "";
	}
	
	/**
	 * Same extraction as getVoice, for the first [img:...] tag.
	 */
	public String getImg(String word) {
		   String patternStr="\\[img:[^\\[\\]]+\\]";
		   Pattern pt= Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		   Matcher m= pt.matcher(word);
		   if (m.find()){
		     String tmp= m.group(); 
		     return tmp.replaceAll("\\[img:|\\]","");
		   } 
		return "";
	}
	
	/**
	 * Strips every voice and img tag, leaving only the text between them.
	 */
	public String clearTag(String word) {
		   String patternStr="\\[(voice|img):[^\\[\\]]+\\]";
		   Pattern pt= Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		   Matcher m= pt.matcher(word);
		   return m.replaceAll("");
	}
	
	/**
	 * Scans from the end and updates only the first row whose id matches, then redraws even if no
	 * row matched.
	 */
	public void setJsonByID(String id,String k,String v){ 
		  JSONObject json;
		  try{ 
			  for (int a=array.size()-1;a>=0;a--){
	    	    json=array.get(a);
	    	   if (json.getString("id").equals(id)) {
	    		  json.put(k,v);
	    		  break;
	    	   }    		
			} 
       } 
	   catch(JSONException e){MyToast.show(context, e.toString()); }
		  notifyDataSetChanged();
	    }
	
	 private View.OnClickListener voice_click=new View.OnClickListener() {
	   		 public void onClick(View v) {
	   			 
	   			 // Stops whatever user_voice and the shared player are doing before the tapped bar
	   			 // starts, so one clip plays at a time.
	   			 if (user_voice!=null) {
	       			  user_voice.stop();
	       			  VoicePlayer.getInstance(context).voice_stop();
	       		 } 
	    		 VoiceBar ba=(VoiceBar)v;
	    		 // Kept so AskFragment.StopVoice can stop the bar that was tapped last.
	    		 voiceBar=ba;
	    	      ba.click();

	   		 }
	   	 };  	
	    
	    /**
	     * Clears the "play" flag on every row, storing the string "false", and redraws; a null
	     * list returns at once.
	     */
	    public void StopAllVoice(){
	       if (array==null)return; 
	       JSONObject json;
		  try{ 
			  for (int a=array.size()-1;a>=0;a--){
	    	    json=array.get(a);
	    	    json.put("play", "false");
			 } 
       } 
	   catch(JSONException e){MyToast.show(context, e.toString()); }
		  notifyDataSetChanged();
	    }
	    
	    	
	    
	    public int dip2px(float dpValue) {
		    final float scale = context.getResources().getDisplayMetrics().density;
		    // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		    return (int) (dpValue * scale + 0.5f);
		}
	     
	      
	    public VoiceBar voiceBar;
	    /**
	     * Player callbacks mirror playback into the matching row's "play" flag; an empty id has no
	     * row and is ignored.
	     */
	    public  VoicePlayer.Listener voice_listener=new VoicePlayer.Listener(){ 
   	   	 @Override
   	   	 public void start(String id){ 
   	   		 if (id.equals(""))
   	   			 return;
   	   		 setJsonByID(id,"play","true");
   	   	 }
   	   	 
   	   	 @Override
   	   	 public void stop(String id){ 
   	   		 if (id.equals(""))
	   			 return;
   	   		 setJsonByID(id,"play","false");
   	   	 }
      };
	
}
