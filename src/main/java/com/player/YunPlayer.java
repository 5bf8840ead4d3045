/*
 * A single shared MediaPlayer that plays one list row's audio at a time and mirrors its state into
 * a MyAdapter's JSON rows and into that row's PlayView. setPlayId marks the row as loading.
 * Play(url) stops the other voice player when a VoiceBar is set, then resets the player and
 * prepares it asynchronously; onPrepared calls start, which begins a 100 ms timer. On each tick,
 * Timer() finds the visible PlayView for loading_id, moves its cursor, stores the progress rate,
 * reports seconds to PlayRate, and near the end clicks the comment view. onCompletion, onError and
 * Stop cancel the timer and reset the row state. setAdapter and myListView must be set before
 * playback starts.
 */
package com.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;

import com.list.MyAdapter;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.jalvinor.qingsu.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;

public class YunPlayer extends MediaPlayer 
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;

    public MyAdapter adapter; 
    VoiceBar VoiceBar;
    Timer timer = null;
    TimerTask task = null;
    public ListView myListView;
    
    public YunPlayer(Context context)
    {
    	this.context = context;
    	setOnPreparedListener(this);
    	setOnCompletionListener(this);
    	setOnErrorListener(this);
    	
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }
    
    /**
     * Adapter index of the row being loaded or played; -1 means none.
     */
    public int loading_id = -1;
    public int play_id = -1;
    public int play_id2;

    /**
     * The value "0" turns off both progress reporting and the comment prompt in Timer.
     */
    String answer_id = "0";//判断是否添加评论
    
    boolean show_comment_dialog = false;
    long show_comment_dialog_second = 0;

    String uid,uid2,talk_id;
    public void setData(String uid,String uid2,String talk_id,String answer_id) 
    { 
    	this.uid = uid;
    	this.uid2 = uid2;
    	this.talk_id = talk_id;
    	this.answer_id = answer_id;
    }
    View comment_view;
    public void setCommentView(View view)
    {
    	this.comment_view = view; 
    }
    
    static final int init = 0;
    static final int loading = 1;
    static final int play = 2;
    static final int pause = 3;
    static final int stop = 4;
    
    int state = 0;//0为空，1为加载中，2为播放中，3暂停，4stop
    
    long loading_time = 0;
    /**
     * Converts the adapter index into a visible child index: add 1 when there is a header, then
     * subtract the first visible position. For example, loading_id 5, a header and first 3 give
     * child 3. A row scrolled out of view gives null.
     */
    public void  getPlayView()//获取当前loading的view
	{
		int pos = getCurrentPosition();
		
		 

		int p = 0;
		int first = myListView.getFirstVisiblePosition();//第一个
		int last = myListView.getLastVisiblePosition();//
		p = loading_id;
		if(myListView.getHeaderViewsCount()>0)p++;//如果有头的话，要多加一
		
		p = p-first;
		
		
		
		if(p>=0 && p<=last-first ) 
		{
			playView = (PlayView) myListView.getChildAt(p).findViewById(R.id.play_view);
			
		}
		else playView = null;
	}
    public void Timer()
	{
		getPlayView();
		// A tick is skipped while the duration is unknown or the row is off screen, but the timer
		// keeps running.
		if(getDuration()<=0 || playView==null)return;//长度大于0
		int pos = getCurrentPosition();
		
		playView.play(getDuration(),pos);
		
		float rate = (float)pos/getDuration();
		
		
		// The rate is stored in the row's JSON as text.
		adapter.setJSON2(loading_id, "rate", rate+"");
		
		//play_rate
		
		if(isPlaying() && !answer_id.equals("0") )
		{
			
			// Position is reported in whole seconds, truncated.
			PlayRate.getInstance(context).add(answer_id, pos/1000); 

			int now = pos/1000;
			int end = getDuration()/1000;
			// For example, a duration of 30500 ms gives end 30, and a position of 28100 ms gives
			// now 28; 30 - 28 = 2, so the prompt branch runs.
			if(end-now<=2)//马上播放完毕
			{
				if(comment_view!=null)
				if(comment_view.getContentDescription().toString().equals(""))
				{ 
					// The flag stops the click from repeating on every 100 ms tick; after 5
					// seconds it is cleared, so the prompt can fire again if playback is still
					// inside the end window.
					if(!show_comment_dialog)
					{
						show_comment_dialog = true;
						show_comment_dialog_second = System.currentTimeMillis()/1000;
						comment_view.performClick();//显示评论框
						
					}else
					{
						//是否在写评论中
						if(System.currentTimeMillis()/1000-show_comment_dialog_second>=5)
						show_comment_dialog = false; 
					}
					
					
				}
			}
		}
	
	} 
    
	public void log(String s)
	{
		MyLog.show("player: "+s); 
	}
	static final int TIMER = 0x001;
	Handler handler = new Handler() { 
		public void handleMessage(Message msg) {  
			 
			switch (msg.what)
			{
			case TIMER:
				Timer();
				break;
			}
				
			
			
		}
	
	};
	Context context;

	public void setLoadingId(int id)//当开始加载时，拿到view的id
	{
		loading_id = id;
	}
	
 
	public void setAnswerId(String answer_id)
	{
		this.answer_id = answer_id;
	}
	public void setPlayId(int id)//设置播放id，当进入状态 loading
	{
		loading_time = System.currentTimeMillis();

		loading_id = id;
		
		// The previous row is set back to stop before the new row is marked as loading.
		if(play_id!=-1) 
		adapter.setJSON(play_id, "state", "stop"); 
		
		play_id = id; 
		adapter.setJSON(id, "state", "loading"); 
		
	 
		state = loading;
		
		play_id = loading_id;
		this.play_id2 = loading_id;
		
	}
	
	public static YunPlayer player;
	public void Play(String url)
	{ 
		
		
		// When a VoiceBar is set, the other voice player is stopped and its state cleared, so two
		// clips do not play at once.
		if(VoiceBar!=null)
		{
			VoiceBar.stop();
			VoicePlayer.getInstance(context).stop();
			VoicePlayer.getInstance(context).voice_stop(); 
			VoicePlayer.getInstance(context).cur = "-1";
			VoicePlayer.getInstance(context).playing = false;
			
		}
		   
		try {
			 
			// reset returns the player to the idle state, so setDataSource is accepted whatever
			// state the previous clip left behind.
			reset();
			setAudioStreamType(AudioManager.STREAM_MUSIC);
			 
			
			setDataSource(url);
			
			prepareAsync();
			
						
		} catch (Exception e) {
			// If preparing fails, the row goes back to stop and no row is marked as playing.
			state = init;
			if(play_id!=-1)adapter.setJSON(play_id, "state", "stop");
			play_id = -1;
			MyToast.show(context, e.toString());
			
		} 
	}
	
	public PlayView playView;//现在显示view
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		start();
	}  
	
	@Override
	public void start()
	{ 
		super.start(); 
 
		// The loading row becomes the playing row.
		play_id = loading_id;
		state = play;
		
		StartTime(); 
		// Runs one update at once, so the UI does not wait for the first tick.
		Timer();
		
		adapter.setJSON2(play_id, "state", "play"); 
		getPlayView();
		if(playView!=null)
		{ 
			playView.ViewPlay(); 
		} 
	}
	@Override
	public void pause()
	{
		// Only an active playback is paused; in any other state the call changes nothing.
		if(isPlaying())
		{
			adapter.setJSON2(play_id, "state", "pause"); 
		
			if(playView!=null)playView.ViewPause();
			
			state = pause;
			
			super.pause();
			
		}
	}
	 
	@Override
	public void onCompletion(MediaPlayer mp) { 
		 
		long n = System.currentTimeMillis()-loading_time;
		
		log("stop loading_id:"+loading_id+"  play_id:"+play_id+"  n:"+n); 
		
		StopTime();
		adapter.setJSON(play_id, "state", "stop"); 
		if(playView!=null)playView.ViewStop(); 
		play_id = -1;
		
		state = stop;
	 
	}
	public void setAdapter(MyAdapter adapter) {
		this.adapter = adapter;
	}
	
	
	public int getState()
	{
		return state;
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		log("error what:"+what+"  extra:"+extra);
		StopTime();
		if(play_id!=-1)adapter.setJSON(play_id, "state", "stop");
		if(playView!=null)playView.ViewStop();
		play_id = -1;
		state = init;
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	public void Click()
	{
    	// The click toggles playback. After a natural end, state is stop, and start() replays from
    	// the beginning. The init and loading states ignore clicks.
    	switch (state)
    	{ 
    		case play:
    			pause();
    			break;
    		case pause:
    			start();
    			break;
    		case stop:
    			start();
    			break;
        } 
    	
    	 
	}
	  
	public static YunPlayer getInstance(Context context) {
		 
		if(player == null)player = new YunPlayer(context);
		 
		return player;
	}
	
	public void setPlayView(PlayView playView)
	{
		this.playView = playView;
	}
	public void setVoiceBar(VoiceBar VoiceBar)
	{
		this.VoiceBar = VoiceBar;
	}
	 
	public void StartTime()//注册倒计时
	{  
		// StopTime clears both fields, so a new Timer and TimerTask are always created here.
		StopTime();
		
		if(timer==null)timer = new Timer();
		else {
			timer.cancel();
			timer.purge();
		    timer = null;
		}
		
		if(task==null){  
			task = new TimerTask(){  
				public void run() {
		
					handler.sendEmptyMessage(TIMER);
				}  
			};  
		}else
		{
			task.cancel();
			task = null;
		}
		  
		if(timer != null && task != null)
		{
			// Ticks start immediately and repeat every 100 ms.
			timer.schedule(task, 0, 100);
		}
	 
	}

	public void StopTime(){  
		if (timer != null){  
			timer.cancel();  
			timer = null; 
		}  
		
		if (task != null) { 
			task.cancel();  
			task = null;
		}  
	}  

	  
	public void Stop()
	{
		 
		
		play_id = -1;
		loading_id = -1;
		StopTime();
		if(playView!=null)playView.ViewStop();
		stop();
		// State is set to init rather than stop, so Click does nothing until Play runs again.
		state = init;
	 
		if(adapter==null)return;
		if(adapter.array==null)return;
		try
		{
			// Every row is reset to stop with rate 0, and the list is refreshed once at the end.
			for(int i=0;i<adapter.array.size();i++)
			{
				JSONObject data = adapter.array.get(i);
				
				data.put("state", "stop"); 
				data.put("rate", "0"); 
				
			}
		}
		catch (JSONException e)
		{ 
			MyToast.show(context, e.toString());
		}
		
		adapter.notifyDataSetChanged();
	}
}
