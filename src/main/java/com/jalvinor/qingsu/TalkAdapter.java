/*
 * Binds a list of JSON answer records to rows showing the author, text, score, reward, praise
 * count and an optional voice clip with a waveform. Per-row UI state (play state, progress rate,
 * selected highlight, score and remark) is stored in the same JSONObjects that getView renders.
 * Click handlers and the player change those objects and then call notifyDataSetChanged to redraw.
 * Listeners find their row from a position or uid that getView writes into a view's tag or content
 * description. Touches on a voice view drive the shared YunPlayer singleton, and StopAllVoice
 * resets every row to stopped.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.CommentDialog;
import com.dialog.DataDialog;
import com.list.MyAdapter;
import com.list.MyListView;
import com.ralvatia.DisplayUtils;
import com.ralvatia.MsgActivity;
import com.my.RoundImageView;
import com.bramerel.Pic;
import com.player.PlayView;
import com.player.YunPlayer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.Say;
import tools.User;

public class TalkAdapter extends MyAdapter {
	public Context context;
	public TalkActivity TalkActivity;
	/**
	 * Set to true in the constructor when the current user's id is one of two fixed ids.
	 */
	boolean master_role = false;
	
	public LayoutInflater inflater;
	public User user;
	public String myuid,master,talk_id,praise,sid;
	public MyListView myListView;
	public JSONArray jsons;
	
	TalkAnswer talkAnswer;
	TalkUtils talkUtils;
	public String anon = "no";
	/**
	 * Width in pixels passed to PlayView.setData for the waveform: the screen width minus 72dp.
	 */
	int max_width;
	
	UserUtils userUtils;
	

	public TalkAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
		this.context = context;
		user = new User(context);
		myuid = user.getUID2();
		if(myuid.equals("1000") || myuid.equals("1001"))
			master_role = true;
		
		talkAnswer = new TalkAnswer(context,this);
		talkUtils = new TalkUtils(context);
		
		// The context must be an Activity, because it is cast here and again in img_click and
		// msg_click.
		max_width = DisplayUtils.getScreenWidthPixels((Activity)context) - dip2px(72);
		userUtils = new UserUtils(context,"");
		
		// Hands this adapter to the player singleton, which holds the reference from then on.
		YunPlayer.getInstance(context).setAdapter(this);
	}
	
	public void setMyListView(MyListView myListView){
		this.myListView = myListView;
	}
	
	@Override
	public void LongClick(int p){
		if(p>=1)
			talkAnswer.LongClick(p-1);
	}
		
	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {
		Cache cache;
		// View-holder pattern: child views are looked up once per inflated row and reused through
		// the tag.
		if (convertView == null) {
			cache = new Cache();
			convertView = inflater.inflate(R.layout.talk_answer_item, parent, false);

			cache.nick = (TextView) convertView.findViewById(R.id.nick);
			cache.head = (RoundImageView) convertView.findViewById(R.id.head);
			cache.time = (TextView) convertView.findViewById(R.id.time);
			cache.reward_div = convertView.findViewById(R.id.reward_div);
			cache.reward_text = (TextView) convertView.findViewById(R.id.reward_text);
			cache.del = (TextView) convertView.findViewById(R.id.del);
			cache.comment = (TextView) convertView.findViewById(R.id.comment);
			cache.comment2 = (TextView) convertView.findViewById(R.id.comment2);
			cache.msg = convertView.findViewById(R.id.msg);
			cache.remark = (TextView) convertView.findViewById(R.id.remark);
			cache.play_view = (PlayView) convertView.findViewById(R.id.play_view);
			cache.level = (ImageView) convertView.findViewById(R.id.level);
			cache.score = (TextView) convertView.findViewById(R.id.score);
			cache.play_rate = (TextView) convertView.findViewById(R.id.play_rate);
			cache.menus = convertView.findViewById(R.id.menus);
			cache.detail = (TextView) convertView.findViewById(R.id.detail);
			cache.content = (TextView) convertView.findViewById(R.id.content);
			cache.praise = (TextView) convertView.findViewById(R.id.praise);
			cache.praise_list = (TextView) convertView.findViewById(R.id.praise_list);
			

			convertView.setTag(cache);// 绑定ViewHolder对象

		} else {
			cache = (Cache) convertView.getTag();// 取出ViewHolder对象
		}
		
		JSONObject json;
		String uid = "";
		String mode = "";
		String content_private = "";
		
		String nick = "";
		String gender = "";
		String head = "";
		String time = "123";
		
		String content = "";
		String address = "";
		String age = "";
		String role = "";
		String anon = "";
		int praise_num = 0,reply_num = 0;
		String reward = "";
		String voice_db = "",level_img="",score="",comment="",remark="",voice="",state="",picinfo="",play_rate_text="",play_rate_style="",detail="";
		float rate = 0;
		boolean select = false;
		int second = 0;
		ArrayList<Integer> voice_list = new ArrayList<Integer>();

		// A missing key throws at that read, so later fields keep their defaults and the nick view
		// shows the exception text.
		try{
		json = array.get(p);
		String id = json.getString("id");

		String answer_id = json.getString("answer_id");
		String talk_id = json.getString("talk_id");
		
		uid = json.getString("uid");
		mode = json.getString("mode");
		content_private = json.getString("content_private");
		nick = json.getString("nick");
		gender = json.getString("gender");
		head = json.getString("head");
		address = json.getString("address");
		age = json.getString("age");
		time = json.getString("time");
		content = json.getString("content");
		// URL-decoded as UTF-8, so "+" becomes a space and %XX sequences become characters.
		content = URLDecoder.decode(content, "UTF-8");
		role = json.getString("role");
		level_img = json.getString("level_img");
		
		// Rows with no play state yet render as stopped with rate 0.
		state = "stop";
		if(json.has("state"))
			state = json.getString("state");
		if(json.has("rate"))
			rate = Float.parseFloat(json.getString("rate"));
		json.getInt("play_rate");
		play_rate_text = json.getString("play_rate_text");
		play_rate_style = json.getString("play_rate_style");
		remark = json.getString("remark");
		
		score = json.getString("score");
		comment = json.getString("comment_btn");
		anon = json.getString("anon");
		
		praise_num = json.getInt("praise_num");
		reply_num = json.getInt("reply_num");
		reward = json.getString("reward");
		MyLog.show("reward:"+reward);
		
		
		if(json.has("data")){
			picinfo = json.getString("data");
		}
		
		voice =  json.getString("voice");
		voice_db =  json.getString("voice_db");
		second =  json.getInt("second");
		
		if(json.has("select"))
			select =  json.getBoolean("select");
		
		detail =  json.getString("detail");
		detail = URLDecoder.decode(detail, "UTF-8");
		

		}catch (JSONException e2) {
			nick = e2.toString();
			MyToast.show(context, ""+e2.toString());
		}catch (UnsupportedEncodingException e1) {
			
			MyToast.show(context,  e1.toString());
		}
		
		
		if(content.equals("")){
			cache.content.setVisibility(View.GONE);
		}else{
			cache.content.setVisibility(View.VISIBLE);
			cache.content.setText(content);
		}

		
		
		cache.comment.setContentDescription(score);
		cache.comment2.setContentDescription(score);
		cache.score.setContentDescription(score);
		
		
		if(comment.equals("")){
			cache.comment.setVisibility(View.GONE);
		}else{
			cache.comment.setVisibility(View.VISIBLE);
			cache.comment.setTag(p);
			cache.comment.setText(comment);
			cache.comment.setOnClickListener(comment_click);
		}
		
		cache.comment2.setTag(p);
		cache.comment2.setOnClickListener(comment_click);
		
		
		cache.score.setTag(p);
		// Only the author of the answer can open the score dialog from the score view.
		if(myuid.equals(uid))
			cache.score.setOnClickListener(comment_click);
		else
			cache.score.setOnClickListener(null);

		cache.nick.setContentDescription(uid);
		cache.head.setContentDescription(uid);
		// Anonymous rows store "0" instead of the real uid, so profile clicks and msg_click
		// receive "0".
		if(anon.equals("yes")) {
			cache.nick.setContentDescription("0");
			cache.head.setContentDescription("0");
		}
		cache.head.setOnClickListener(talkUtils.user_click);
		cache.nick.setOnClickListener(talkUtils.user_click);

		
		// The level badge is 30x14dp by default and 16x16dp for role "angel"; at density 2.0 that
		// is 60x28px versus 32x32px.
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)cache.level.getLayoutParams(); 
		
		int w = dip2px(30);
		int h = dip2px(14);
		if(role.equals("angel")){
			w = dip2px(16);
			h = dip2px(16);
		}
		params.width=w;
		params.height=h;
		cache.level.setLayoutParams(params);
		
		// The view's current drawable is used as the placeholder, so a recycled row shows the old
		// badge until the new image loads.
		Glide.with(context.getApplicationContext()).load(level_img).placeholder(cache.level.getDrawable()).dontAnimate().into(cache.level);
		
		
		talkAnswer.showHead(cache.head, head);
		cache.nick.setText(nick);

		cache.time.setText(time);
		
		String voice_link = this.getVoice(content);
		String img_link = this.getImg(content);
		
	
		convertView.setContentDescription(""+p);

		if(uid.equals(myuid)){
			cache.del.setVisibility(View.VISIBLE);
			cache.del.setContentDescription(""+p);
			cache.del.setOnClickListener(talkAnswer.del_click);
		}else{
			cache.del.setVisibility(View.GONE);
		}
		
		if(reward.equals("0")){
			cache.reward_div.setVisibility(View.GONE);
			cache.reward_text.setText(" ");
		}else{
			cache.reward_div.setVisibility(View.VISIBLE);
			cache.reward_text.setText(reward);
		}
		

		// Praise toggles through TalkAnswer; who praised opens in a DataDialog.
		cache.praise.setText(praise_num == 0 ? "赞" : "赞 " + praise_num);
		cache.praise.setContentDescription(""+p);
		cache.praise.setOnClickListener(talkAnswer.praise_click);
		cache.praise_list.setVisibility(praise_num == 0 ? View.GONE : View.VISIBLE);
		cache.praise_list.setText(praise_num + "人赞过");
		// optString yields an empty id instead of throwing. The "praise" in this path makes
		// data_click pick the praise-list title.
		cache.praise_list.setContentDescription("talk/praise.list.jsp?answer_id=" + array.get(p).optString("answer_id"));
		cache.praise_list.setOnClickListener(data_click);

		cache.msg.setOnClickListener(msg_click);
		cache.msg.setContentDescription(anon.equals("yes") ? "0" : uid);
		
		if(remark.equals("")){
			cache.remark.setVisibility(View.GONE);
		}else{
			cache.remark.setVisibility(View.VISIBLE);
			cache.remark.setText(remark);
		}

		// A score of "" or "0" counts as unscored and hides the view.
		if(score.equals("") || score.equals("0"))
			cache.score.setVisibility(View.GONE);
		else{
			cache.score.setVisibility(View.VISIBLE);
			cache.score.setText(score);
		}
		
		
		if(select)
			convertView.setBackgroundResource(R.drawable.list_bg_select);
		else
			convertView.setBackgroundResource(R.drawable.list_bg);
		
		cache.play_view.setTag(p);
		
		// An empty waveform list becomes "1", so "" gives a single bar, and "3,5,2" gives [3,5,2].
		// A non-numeric item throws NumberFormatException from Integer.valueOf.
		if(voice_db.equals(""))
			voice_db = "1";
		
		if(!voice.equals("")){
			String[] db = voice_db.split(",");
			
			for(String item:db){
				voice_list.add(Integer.valueOf(item));
			}
			if(state.equals("loading"))
				cache.play_view.ViewLoading();
			if(state.equals("play")){
				cache.play_view.ViewPlay();
				cache.play_view.setRate(rate);
			}
			if(state.equals("pause")){
				cache.play_view.ViewPause();
				cache.play_view.setRate(rate);
			}
			// "loading" keeps whatever rate the view shows, "play" and "pause" show the stored
			// rate, and "stop" and "init" reset it to 0.
			if(state.equals("stop") || state.equals("init")){
				cache.play_view.ViewStop();
				cache.play_view.setRate(0);
			}
			cache.play_view.setVisibility(View.VISIBLE);
			cache.play_view.setData(voice, second, voice_list, max_width);
			cache.play_view.setOnTouchListener(touchListener);
			// touchListener passes this view to the player as its comment view.
			cache.play_view.comment_view = cache.comment2;
		}else{
			cache.play_view.setVisibility(View.GONE);
		}

		// Private mode locks the play view even when the row has no voice.
		if(mode.equals("private")){
			cache.play_view.Lock();
		}else{
			cache.play_view.UnLock();
		}
		
		// Any touch on the row turns list scrolling back on, undoing setScroll(false) from
		// touchListener. Returning false lets the row handle the event normally.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myListView.setScroll(true);
				return false;
			}
		});
		

		if(detail.equals("")){
			cache.detail.setText("");
			cache.detail.setVisibility(View.GONE);
		}else{
			cache.detail.setText(detail);
			cache.detail.setVisibility(View.VISIBLE);
		}
		
		cache.play_rate.setText(""+play_rate_text);
		// Hidden unless there is text. The background follows the style: "play", "finish", or the
		// init drawable for any other value.
		cache.play_rate.setVisibility(View.GONE);
		if(!play_rate_text.equals("")){
			cache.play_rate.setVisibility(View.VISIBLE);

			cache.play_rate.setBackgroundResource(R.drawable.play_init);
			if(play_rate_style.equals("play"))
				cache.play_rate.setBackgroundResource(R.drawable.play_play);
			if(play_rate_style.equals("finish"))
				cache.play_rate.setBackgroundResource(R.drawable.play_finish);
			
		}
		
		// The menu bar is shown only if at least one of its four items is visible.
		if(cache.del.getVisibility()==View.VISIBLE || cache.play_rate.getVisibility()==View.VISIBLE || cache.score.getVisibility()==View.VISIBLE || cache.comment.getVisibility()==View.VISIBLE)
			cache.menus.setVisibility(View.VISIBLE);
		else
			cache.menus.setVisibility(View.GONE);
		
		return convertView;
	}
	
	
	/**
	 * Shared by comment_click. The dialog's success callback writes to the json field, so it
	 * updates the row of the most recent comment click.
	 */
	String answer_id = "";
	int p;

	String response = "";
	int select = 1;
	
	JSONObject json;
	
	/**
	 * Before the dialog opens, the row's button label is set to a fixed text and its play-rate
	 * text is cleared. These edits appear on the next redraw. On success, the score and remark are
	 * stored and the list redraws.
	 */
	private View.OnClickListener comment_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			try {
			 p = (Integer) v.getTag();
			 json = null;
			 json = array.get(p);
			 json.put("comment_btn", "评分");
			 json.put("play_rate_text", "");
			 
			final String uid = user.getUID2();
			String to_uid = json.getString("uid");

			String talk_id = json.getString("talk_id");
			String answer_id = json.getString("answer_id");
			
			final CommentDialog d = new CommentDialog(context);
			d.SetListener(new CommentDialog.CommentDialogListener() {
				
				@Override
				public void success(String score, String remark) {
					try {
						json.put("score", score);
						json.put("remark", remark);
						
						notifyDataSetChanged();
					} catch (JSONException e) {
					}

				}
			});
			// Passes the adapter's anon field, which defaults to "no", not the row's own anon
			// value.
			d.setData("talk", uid, to_uid, talk_id, answer_id,anon);
			d.show();

		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		}
	};
	
	/**
	 * Adding 0.5 rounds to the nearest pixel: at density 2.0, 72dp gives 144.5, which becomes 144.
	 */
	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Scrolls list position 1 to 200dp from the top and flags array item 0 as selected. The flag
	 * shows on the next getView and is cleared after 1000ms with a redraw. This must run on a
	 * thread with a Looper, since the Handler binds to the calling thread.
	 */
	public void showSelect(){
		listview.setSelectionFromTop(1, dip2px(200));
		
		JSONObject json = array.get(0);
		try {
			json.put("select", true);
		} catch (JSONException e1) {
		}
		
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {

					JSONObject json = array.get(0);
					try {
						json.put("select", false);
					} catch (JSONException e1) {
					}
					notifyDataSetChanged();

				} catch (Exception e) {
				}
			}
		}, 1000);
	}
	

	
	/**
	 * Scans from the end, so only the last row whose answer_id matches is updated. The list
	 * redraws even when nothing matched, and a row without answer_id stops the scan with a toast.
	 */
	public void setJsonByID(String id, String key, String value) {
		JSONObject temp;
		try {
			
			for (int i = array.size()-1; i >= 0; i--) {
				temp = array.get(i);
				if (temp.getString("answer_id").equals(id)){
					temp.put(key, value);
					break;
				}
			}

		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		}
		
		notifyDataSetChanged();
	}
	
/**
 * Returns the body of the first [voice:...] tag, or "" if there is none; "hi [voice:a.mp3] x"
 * gives "a.mp3". Tag bodies cannot contain brackets.
 */
public String getVoice(String content){
		
		Pattern pattern = Pattern.compile("\\[voice:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		
		while (matcher.find()) {
			String s = matcher.group();
			s = s.replaceAll("\\[voice:|\\]", "");
			return s;
		}
		
	    return "";
		
	}

/**
 * Same as getVoice, for the first [img:...] tag.
 */
public String getImg(String content){
	
	Pattern pattern = Pattern.compile("\\[img:[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
	Matcher matcher = pattern.matcher(content);
	
	while (matcher.find()) {
		String s = matcher.group();
		s = s.replaceAll("\\[img:|\\]", "");
		return s;
	}
	
    return "";
}

/**
 * Removes every [voice:...] and [img:...] tag from the text and returns the rest.
 */
public String clearTag(String content){
	Pattern pattern = Pattern.compile("\\[(voice|img):[^\\[\\]]+\\]", Pattern.CASE_INSENSITIVE);
	Matcher matcher = pattern.matcher(content);

	content = content.replaceAll("\\[(voice|img):[^\\[\\]]+\\]", "");
	
	return content;
}


/**
 * The title is chosen by a substring of the path held in the content description. If the path
 * contains both words, the reward title wins because it is checked second; with neither, the title
 * stays empty.
 */
private View.OnClickListener data_click = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		String type = v.getContentDescription().toString();

		String title = "";
		
		if(type.indexOf("praise") != -1)
			title = "赞列表";
		if(type.indexOf("reward") != -1)
			title = "打赏列表";
		
		DataDialog d = new DataDialog(context,title,type);
		d.show();

	}
};


/**
 * Opens the photo viewer with a one-item picture list built from the URL in the clicked view's
 * content description.
 */
public View.OnClickListener img_click = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		String img_url = v.getContentDescription().toString();
		
		Intent intent = new Intent(context, PhotoViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "talk");
		
		List<Pic> pics = new ArrayList<Pic>();
		pics.add(new Pic(img_url));
		
		bundle.putSerializable("pics", (Serializable) pics);
	
		intent.putExtras(bundle);
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		
	}

};

/**
 * Shared touch state: the x position at ACTION_DOWN, and whether the current gesture counts as a
 * drag.
 */
float down_x;
boolean move = false;


/**
 * Marks every row as stopped with rate "0" and redraws. The rate is stored as a string to match
 * the Float.parseFloat in getView, and the player itself is not called.
 */
public void StopAllVoice(){
	if(array == null)
		return;
	
	JSONObject json;
	
	try {
		for(int i=array.size()-1;i>=0;i--){
			json = array.get(i);
			
			json.put("state", "stop");
			json.put("rate", "0");
		}
	} catch (JSONException e) {
		MyToast.show(context, e.toString());
	}
	
	notifyDataSetChanged();

}

/**
 * A drag on the playing row seeks within the clip, and a tap starts, switches or toggles playback.
 * The row position comes from the tag set in getView.
 */
View.OnTouchListener touchListener = new View.OnTouchListener() {
	
	@Override
	public boolean onTouch(View v,MotionEvent event) {
		
		PlayView pv = (PlayView)v;
		
		YunPlayer.getInstance(context).setCommentView(pv.comment_view);
		
		
		float rate = 0;
		float x;
		
		int p = (Integer) v.getTag();
		JSONObject json = array.get(p);
		// Index of the row loaded in the player; -1 means no row is loaded.
		int play_id = YunPlayer.getInstance(context).play_id;
		String play_url = "";
		
		
		String mode = "";
		String content_private = "";
		
		String uid2 = user.getUID2();
		String uid="";
		String talk_id="";
		String answer_id="";
		
		try{
			play_url =  json.getString("voice");
			mode = json.getString("mode");
			content_private = json.getString("content_private");
			uid = json.getString("uid");
			talk_id = json.getString("talk_id");
			answer_id = json.getString("answer_id");
		}catch(JSONException e){
			
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			// While the finger is on the row that is playing, list scrolling is off so horizontal
			// drags seek instead of scrolling.
			if(p == play_id  && myListView !=null)
				myListView.setScroll(false);
			
			down_x = event.getX();
			move = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if(p == play_id  && myListView !=null)
				myListView.setScroll(false);
			
			x = event.getX();
			// Recomputed on every move, so returning within 2px of down_x makes the gesture a tap
			// again.
			if(Math.abs((x-down_x))>2){
				move = true;
			} else {
				move = false;
			}
			
			if(move){
				// map the touch position on the waveform to a playback position
				rate = (x-pv.width_icon)*YunPlayer.getInstance(context).getDuration()/(pv.width_wavs);
				if(p == play_id)
					YunPlayer.getInstance(context).seekTo((int)rate);
			}
			
			break;

		case MotionEvent.ACTION_UP:
			if(myListView != null)
				myListView.setScroll(true);
			// Only taps reach here. A private row shows its content_private text and returns false
			// instead of playing.
			if(move==false){
				if(mode.equals("private"))
				{
					MyToast.show(context, content_private);
					return false;
				}
				
				// With no row loaded, or a different row loaded, the player switches to this row.
				// It gets the full ids when the current user equals master, otherwise answer id
				// "0". Tapping the loaded row calls Click instead.
				if(play_id==-1){
					YunPlayer.getInstance(context).setPlayId(p);
	    			if(user.getUID2().equals(master))
	                  YunPlayer.getInstance(context).setData(uid2, uid, talk_id, answer_id);
	    			else
	    				YunPlayer.getInstance(context).setAnswerId("0");
					YunPlayer.getInstance(context).Play(play_url);
				}else{
					if(p==play_id){
						YunPlayer.getInstance(context).Click();
					}else{
						YunPlayer.getInstance(context).setPlayId(p);
		    			if(user.getUID2().equals(master))
		                  YunPlayer.getInstance(context).setData(uid2, uid, talk_id, answer_id);
		    			else
		    				YunPlayer.getInstance(context).setAnswerId("0");
						YunPlayer.getInstance(context).Play(play_url);
					}
						
				}
				
				
			}
			break;
		}
		// Consumes the event, except for a tap on a private row.
		return true;
	}
};

/**
 * Stops on the user's own uid (with a toast) or on a negative uid, and sends a logged-out user
 * ("0") to login. An anonymous target "0" gets a Say message instead of opening MsgActivity, but
 * the transition animation runs in both cases. A non-numeric description makes Integer.parseInt
 * throw.
 */
View.OnClickListener msg_click = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		String touid = (String) v.getContentDescription();
		
		if(myuid.equals(touid)){
			MyToast.show(context, "不能跟自己私聊");
			return;
		}
		
		if(Integer.parseInt(touid)<0)
			return;
		
		if(user.getUID2().equals("0")){
	    	userUtils.Login();
		}else{
			
			Intent intent = new Intent(context,MsgActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("uid", touid);
			intent.putExtras(bundle);
			
			if(touid.equals("0")) {
				Say.show(context, "info", "匿名");
			}else{
				context.startActivity(intent);
			}
			
			((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}
	}
};


/**
 * View holder stored as each row's tag so getView can skip repeated findViewById calls.
 */
class Cache {
	public TextView age;
	TextView comment;
	TextView comment2;
	public TextView content;
	TextView del;
	TextView detail;
	public RoundImageView head;
	ImageView level;
	View menus;
	View msg;
	public TextView nick;
	TextView play_rate;
	PlayView play_view;
	TextView praise;
	TextView praise_list;
	TextView remark;
	View reward_div;
	TextView reward_text;
	TextView score;
	public TextView time;
}


}
