/*
 * A voice-clip view that plays one audio URL through a MediaPlayer, switches between an animated
 * and an idle icon, and shows the seconds left. setURL or play prepares the clip. The prepared
 * listener records the duration on the first prepare and starts playback on later ones, launching
 * a 100 ms timer whose ticks update the countdown through a handler. On completion it resets the
 * icon and text and clicks player2 if one is set, which chains clips. The MediaPlayer is released
 * when the view leaves the window and recreated when it returns.
 */
package com.zaldenex;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatia.VoicePlayer;
import com.jalvinor.qingsu.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CopyPlayer extends RelativeLayout {

	public boolean playing=false;
	String url="";
	int length=0;
	int index=0;
	int icon_on=0;
	int icon_off=0;
	public int minWidth=80;
	public int maxSecond=60;

	/**
	 * Clip length in whole seconds. A value of 0 means not yet measured, and this decides whether
	 * onPrepared only records the length or starts playback.
	 */
	int second=0;
	Timer timer=null;
	TimerTask task=null;
	
	CopyPlayer player2=null;
	View cover;

	Handler handler2=null;

	
	VoicePlayer.Listener listener;
	
	public Context context;
	String type;
	
	int layout_id;
	
	public RelativeLayout body;
	public RelativeLayout outer;
	public ImageView icon;
	public TextView text;
	
	public String id;
	
	MediaPlayer player;

	public CopyPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context=context;
		// The android:tag attribute picks the style: "in" selects the in layout and icons, and
		// anything else, including no tag, keeps the out variant.
		type=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		if(type==null){
			type="out";
		}
		// Posting to the main looper lets play be called from any thread while the MediaPlayer
		// work runs on the main thread.
		handler2 = new Handler(Looper.getMainLooper());
		layout_id=R.layout.copy_player_out;
		icon_on=R.drawable.voice_play_out;
		icon_off=R.drawable.voice_out_3;
		if(type.equals("in")){
			layout_id=R.layout.copy_player_in;
			icon_on=R.drawable.voice_play_in;
			icon_off=R.drawable.voice_in_3;
		}
		// Inflates into this view itself, so the findViewById calls below find children of the
		// chosen layout.
		LayoutInflater.from(context).inflate(layout_id,(ViewGroup)(CopyPlayer.this),true);
		body=(RelativeLayout)findViewById(R.id.body);
		icon=(ImageView)findViewById(R.id.icon);
		icon.setImageResource(icon_off);
		text=(TextView)findViewById(R.id.text);
		setClickable(true);

		player = new MediaPlayer();
		player.setOnCompletionListener(onCompletionListener);
		setOnClickListener(clickListener);
	}
	/**
	 * This constructor inflates nothing and leaves layout_id at 0, so openPlayer never creates a
	 * MediaPlayer for it.
	 */
	public CopyPlayer(Context context) {
		super(context);
		this.context=context;
	}
	public void setPlayer2(CopyPlayer player2) {
		this.player2=player2;
	}
	public void setCover(View cover) {
		this.cover=cover;
	}
	public void play() {
		handler2.post(new Runnable() {
	        @Override
	        public void run() {
				try {
					openPlayer();
					// reset returns the player to idle so that a new data source can be set even
					// after earlier playback. prepare blocks until the source is ready.
					player.reset();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(url);
					player.prepare();
					player.setOnPreparedListener(onPreparedListener);
				} catch (IOException e) { }
	        }
	    });
	}
	public void Stop() {
		if(player!=null){
			if(player.isPlaying()){player.stop();}
		}
		stop();
		StopTime();
	}
	private void openPlayer() {
		// Creates a player only when none exists and the view was built from a layout, for example
		// after onDetachedFromWindow has released it.
		if(player==null&&layout_id!=0){
			player = new MediaPlayer();
			player.setOnCompletionListener(onCompletionListener);
		}
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		openPlayer();
	}
	@Override
	protected void onDetachedFromWindow() {
		// Drops any pending play runnable so it cannot touch the player after it is released
		// below.
		handler2.removeCallbacksAndMessages(null);
		StopTime();
		if(player!=null){
			stop();
			player.release();
			player=null;
		}
		super.onDetachedFromWindow();
	}
	public View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			click();
		}
	};
	public void click() {
		// A playing clip is stopped along with its icon and timer. Otherwise the icon animates and
		// play prepares the source again.
		if(player.isPlaying()){
			stop();
			player.stop();
			StopTime();
		}else{	
			start();
			play();
		}
	}
	public void setListener(VoicePlayer.Listener l){
		this.listener=l;
	}
	public void init(String u,int l){
		url=u;
		length=l;
		text.setText(l+"''");
	}
	public void setURL(String u){
		url=u;
		try {
			openPlayer();
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(url);
			player.prepare();
			player.setOnPreparedListener(onPreparedListener);
		} catch (IOException e) { }
	}
	MediaPlayer.OnPreparedListener onPreparedListener=new MediaPlayer.OnPreparedListener() {
	    @Override
	    public void onPrepared(MediaPlayer mp) {
	    	// While second is still 0 this only records the length: 12,345 ms gives 12 and shows
	    	// "12''". Once second is set, a prepare starts playback, starts the countdown and
	    	// hides the cover.
	    	if(second==0){
	    		second=mp.getDuration()/1000;
	    		text.setText(second+"''");
	    	}else{
	    		mp.start();
	    		StartTime();
	    		if(cover!=null){cover.setVisibility(View.GONE);}
	    	}
	    }
	};
	MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener(){
		@Override
		public void onCompletion(MediaPlayer mp) {
	    	stop();
			StopTime();
			text.setText(second+"''");
	    	// Clicking the linked player starts it, so the clip set as player2 plays right after
	    	// this one finishes.
	    	if(player2!=null){player2.click();}
		}
	};
	public void start(){
		icon.setImageResource(icon_on);
		// The on drawable is cast to AnimationDrawable, so it must be one for start to work.
		AnimationDrawable animationDrawable=(AnimationDrawable)icon.getDrawable();
		animationDrawable.start();
	}
	public void stop(){
		icon.clearAnimation();
		icon.setImageResource(icon_off);
	}
	public int dip2px(float dipValue) { 
	    final float scale=context.getResources().getDisplayMetrics().density;
	    return (int)(dipValue*scale+0.5f);
	}
	final static int TIMER=1;
	/**
	 * Created on the constructing thread, so ticks posted from the Timer thread arrive there and
	 * can update the text view.
	 */
	final Handler handler=new Handler(){
		@Override
        public void handleMessage(Message msg){
			switch (msg.what) {
			case TIMER:
				Timer();
				break;
			}
		}
	};
	public void StartTime() {
        // When timer and task are both null, a new pair is scheduled to fire at once and then
        // every 100 ms. If either already exists, it is cancelled and nulled, and because
        // scheduling needs both non-null, nothing is scheduled on that call.
        if (timer == null) {
            timer = new Timer();
        } else {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                	handler.sendEmptyMessage(TIMER);
                }
            };
        } else {
            task.cancel();
            task = null;
        }
        if (timer != null && task != null) {
            timer.schedule(task, 0,100);
        }
    }
    public void StopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
    public void Timer(){
		// Any exception from the player during a tick is swallowed, so a tick never crashes the
		// view.
		try{
			if(player!=null){
				if(player.isPlaying()){
					// Counts down in whole seconds: with second 12 and position 4,500 ms, i is 4
					// and the text shows "8''". A result of 0 or less shows the full length
					// instead.
					int i=player.getCurrentPosition()/1000;
					int j=second-i;
					if(j<=0){j=second;}
					text.setText(j+"''");
				}
			}
		}catch(Exception e){
		}
	}
}
