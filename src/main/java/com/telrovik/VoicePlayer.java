/*
 * Plays a voice clip from a URL inside a clickable bar that shows the clip length and a countdown
 * beside an animated icon. setData must come first to set the URL and the starting label. A tap
 * while stopped builds a fresh MediaPlayer and prepares it asynchronously; onPrepared starts
 * playback only if state is still "play", and completion or a second tap calls stop(). While
 * playing, a Timer posts TIME each second to the handler, which updates the countdown on the main
 * thread.
 */
package com.telrovik;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tools.MyToast;

public class VoicePlayer extends RelativeLayout
{
	Timer timer;
	TimerTask task;
	
	MediaPlayer voice_player;
	public String voice_url="";

	public Context context;
	RelativeLayout body;
	TextView text;
	ImageView icon;

	String state="stop";
	int second=0;

	int duration;

	public View.OnClickListener icon_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A tap before preparation ends calls stop(), which sets state to stop, so onPrepared
			// then skips start().
			if(state.equals("stop"))
			{
				startAnim();
				init();
				state="play";
				Play();
			}
			else
			{
				stop();
			}		
		}	
	};
	MediaPlayer.OnPreparedListener voice_prepare=new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer m)
		{
			if(state.equals("play"))
			{
				start();
			}
		}	
	};	
	MediaPlayer.OnCompletionListener voice_complete=new MediaPlayer.OnCompletionListener() 
	{
		@Override
		public void onCompletion(MediaPlayer m)
		{
			stop();	
		}	
	};
	
	public VoicePlayer(Context context,AttributeSet paramAttributeSet)
	{
		super(context, paramAttributeSet);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.voice_player, this, true);
		
		body=(RelativeLayout)findViewById(R.id.body);
		icon=(ImageView)findViewById(R.id.icon);
		text=(TextView)findViewById(R.id.text);
		body.setOnClickListener(icon_click);
	}
	public void clearData()
	{
		voice_url="";
	}
	public void setData(String url)
	{
		voice_url=url;
		int pos=voice_url.indexOf("?");
		// A length after ? is read as seconds: "voice.mp3?12" plays voice.mp3 and shows 12'';
		// without ? the label defaults to 10. The suffix must be a whole number for parseInt.
		if(pos==-1)
		{
			duration=10;
		}
		else
		{
			duration=Integer.parseInt(voice_url.substring(pos+1));
			voice_url=voice_url.substring(0, pos);		
		}
		text.setText(duration+"''");	
	}	
	public void init()
	{
		// Each play gets a new player and the previous one is released, because setDataSource only
		// works on a player in its idle state.
		if(voice_player!=null)
		{
			voice_player.release();
		}
		voice_player=new MediaPlayer();
		voice_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		voice_player.setLooping(false);
		voice_player.setOnPreparedListener(voice_prepare);
		voice_player.setOnCompletionListener(voice_complete);
	}
	public void Play()
	{
		try {
			voice_player.setDataSource(voice_url);
			voice_player.prepareAsync();
		} catch (IOException e) {
			MyToast.show(context, e.toString());  
			stop();
		} 				
	}	
	public void startAnim()
	{
		icon.setImageResource(R.drawable.voice);
		AnimationDrawable anim = (AnimationDrawable)icon.getDrawable();
		anim.start();
	}
	public void start()
	{
		voice_player.start();
		voice_player.setVolume(1.0f, 1.0f);
		StartTime();
		startAnim();
	}
	public void stopAnim()
	{
		text.setText(duration+"''");	
		icon.clearAnimation();
		icon.setImageResource(R.drawable.voice_3);
	}
	public void stop()
	{
		stopAnim();
		StopTime();	
		
		state="stop";	
		// The player's stop() only runs while it is playing; before the first play the player is
		// still null.
		if(voice_player!=null&&voice_player.isPlaying())
		{
			voice_player.stop();
			state="stop";
		}	
	}
	static final int TIME=1;
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what==TIME)
			{
				showTime();						
			}		
		}
	};	
	public void showTime()
	{
		// Integer seconds: a 12500 ms clip at 3400 ms gives 12 - 3 = 9, shown as 9''.
		duration=voice_player.getDuration()/1000;
		second=voice_player.getCurrentPosition()/1000;
		text.setText((duration-second)+"''");
	}
	public void StartTime()
	{
		second = 0;
		
		// A cancelled Timer or TimerTask cannot be reused, so StopTime nulls both and this path
		// builds new ones.
		if (timer == null) {timer = new Timer();}
		if (task != null) {task.cancel();task = null;}
		if (task == null) 
		{
			task = new TimerTask()
			{
				@Override
				public void run() 
				{
					Message message = new Message();
					message.what = TIME;	
					handler.sendMessage(message);
				}
			};
		}		
		if(timer != null&& task != null)
		{
			timer.schedule(task, 10, 1000);
		}		
	}
	public void StopTime()
	{
		if (timer != null) { timer.cancel();timer = null; }
		if (task != null) { task.cancel();task = null; }
	}
}
