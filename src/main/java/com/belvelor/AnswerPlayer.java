/*
 * A tappable voice-answer view: setData takes an audio URL, with the length shown taken from an
 * optional suffix, and a tap on the body either starts playback or stops it, depending on the
 * state string. Playback uses a new MediaPlayer prepared asynchronously, so start() runs from the
 * prepared callback. While it plays, a Timer posts to a Handler once a second to show the seconds
 * left. Stopping by tap, by completion or on a data-source error resets the icon, cancels the
 * timer and sets state back to "stop".
 */
package com.belvelor;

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

public class AnswerPlayer  extends RelativeLayout
{
	public Context context;
	View body;
	ImageView icon;
	TextView text;
	public String voice_url="";
	MediaPlayer voice_player;
	/**
	 * Holds either "stop" or "play". The prepared callback checks it, so a tap that stops before
	 * asynchronous preparation ends keeps playback from starting.
	 */
	String state="stop";
	int second=0;
	int duration;
	
	public AnswerPlayer(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		this.context=context;
		LayoutInflater.from(context).inflate(R.layout.answer_player, this,true);
		body=findViewById(R.id.body);
		icon=(ImageView)findViewById(R.id.icon);
		text=(TextView)findViewById(R.id.text);

		body.setOnClickListener(icon_click);
	}
	
	public View.OnClickListener icon_click=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(state.equals("stop"))
			{
				startAnim();

				// Any earlier player is released and a new one built, because Play sets a data
				// source every time and a used MediaPlayer cannot take a new one without a reset.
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
	
	public void init()
	{	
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
	
	MediaPlayer.OnPreparedListener voice_prepare=new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mediaPlayer)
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
		public void onCompletion(MediaPlayer mp)
		{
			stop();
		}
	};
	public void Play()
	{
		try
		{
			voice_player.setDataSource(voice_url);
			// prepareAsync returns at once; start() is called later from voice_prepare.
			voice_player.prepareAsync();
		}
		catch (IOException e)
		{
			MyToast.show(context,e.toString());
			stop();
		}
	}
	
	
	public void startAnim()
	{
		icon.setImageResource(R.drawable.voice);
		     AnimationDrawable frameAnim=(AnimationDrawable)icon.getDrawable();
		     frameAnim.start();
	}
	
	public void start()
	{
		voice_player.start();
		voice_player.setVolume(1.0f,1.0f);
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
		if(voice_player!=null && voice_player.isPlaying())
		{
			voice_player.stop();
			state="stop";
		}
	}
	
	
	
	Timer timer;
	TimerTask task;
	final static int TIME=1;
	public void StartTime()
	{
		second=0;
		if(timer==null)
		{
			timer=new Timer();
		}
		// A TimerTask can be scheduled only once, so any old task is cancelled and a new one
		// built.
		if(task!=null)
		{
			task.cancel();
			task=null;
		}
		if(task==null)
		{
			task=new TimerTask()
			{
				@Override
				public void run()
				{
					// The task runs on the Timer's own thread, so it hands off to the Handler,
					// which updates the TextView on the thread that created the Handler.
					Message message=new Message();
					message.what=TIME;
					handler.sendMessage(message);					
				}
			};
		}
		if(timer!=null && task!=null)
		{
			timer.schedule(task, 10,1000);
		}
	}
	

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
		// Whole seconds from the player: 15400 ms in total with 6200 ms played gives 15 and 6,
		// shown as 9''.
		duration=voice_player.getDuration()/1000;
		second=voice_player.getCurrentPosition()/1000;
		
		text.setText((duration-second)+"''");
	}
	

	public void StopTime()
	{
		if(timer!=null)
		{
			// A cancelled Timer cannot schedule again, so it is dropped and StartTime makes a new
			// one.
			timer.cancel();
			timer=null;
		}
		if(task!=null)
		{
			task.cancel();
			task=null;
		}

	}
	
	
	public void clearData()
	{
		voice_url="";
	}
	
	
	// The length in seconds may follow a '?' at the end of the URL
	public  void setData(String voice)
	{
		voice_url=voice;
		
		// For "a.mp3?12", duration becomes 12 and the URL is cut to "a.mp3". With no '?', 10 is
		// shown. A suffix that is not a number makes parseInt throw.
		int cur=voice_url.indexOf("?");
		
		if(cur==-1)
		{
			duration=10;
		}
		else
		{
			String time=voice_url.substring(cur+1);
			duration=Integer.parseInt(time);
			voice_url=voice_url.substring(0,cur);
		}
		text.setText(duration+"''");

	}

}
