/*
 * Plays a looping ringtone for calls through one shared MediaPlayer and records in the state
 * string whether an incoming ring is playing or was force-stopped. Called picks its source from
 * the user's "notify_call" cookie and refuses to start while state is "play" or "stop-force".
 * ForceStop arms "stop-force" and a 60-second Handler callback clears it, while Stop clears it at
 * once. Caller plays the outgoing tone without touching state, and stop() releases the player for
 * every path.
 */
package tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import com.jalvinor.qingsu.R;

import java.io.IOException;

public class Ring {
	Context context;
	public MediaPlayer player;
	User user;
	public int RING=R.raw.ring;
	/**
	 * Holds "stop", "play" or "stop-force"; only Called sets "play".
	 */
	String state="stop";
	Ringtone ringtone;//系统铃声
	public static Ring instance;//单例对象
	public Ring(Context context){
		this.context=context;
		user=new User(context);
	}
	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static Ring getInstance(Context context) {
		if (instance == null) {
			synchronized (Ring.class) {
				instance = new Ring(context);
			}
		}
		return instance;
	}
	/**
	 * Releasing and nulling the player makes the next play build a fresh MediaPlayer; state is
	 * left as it was.
	 */
	public void stop(){
        try{
            if (player!=null){
        	      player.stop();player.release();player=null;
            }
        }catch(Exception e){
        	
        }
	}
	public void Stop(){
		state="stop";
		try{
            if (player!=null){
        	      player.stop();player.release();player=null;
            }
        }catch(Exception e){
        	
        }
	}
	public void Caller(){
		stop();
		String filename="call_app";
		Uri ring=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// Because filename is the literal "call_app", the packaged RING resource replaces the
		// default ringtone URI.
		if (filename.equals("call_app"))ring=Uri.parse("android.resource://" + context.getPackageName() + "/" + RING);
		try{
			player = new MediaPlayer();
            player.setDataSource(context, ring);
            // Voice-call stream with speakerphone off and communication mode, so the tone plays
            // like a call in progress.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setLooping(true);
            player.prepare();player.start();player.setVolume(1.0f, 1.0f);
		}catch(IOException ex){}
		AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
	public void Called(){
		MyLog.show("开始铃声：state："+state);
		if (state.equals("play"))return;//是否已开启
		if (state.equals("stop-force"))return;//是否已强制停止
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Uri ring=null;
		String filename=user.getCookie("notify_call");
		if (filename==null)filename="app";
		// A null cookie means "app"; any value other than "sys" or "app" leaves ring null and
		// returns before the current player is stopped.
		if (filename.equals("sys"))ring=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (filename.equals("app"))ring=Uri.parse("android.resource://" + context.getPackageName() + "/" + RING);
		if (ring==null)return;
		stop();
		try{
			player = new MediaPlayer();
            player.setDataSource(context, ring);
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setLooping(true);
            player.prepare();player.start();player.setVolume(1.0f, 1.0f);
		}catch(IOException ex){}
		// Set after the try whether or not preparation threw, so later Called calls return early
		// until Stop or ForceStop.
		state="play";
		AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(true);
		audioManager.setMode(AudioManager.MODE_RINGTONE);
	}
	public void ForceStop(){
		// When nothing is ringing, only the player is released and no timer is armed.
		if (state.equals("stop")||state.equals("stop-force"))stop();
		else {//正在播放，则设置为强制停止
			stop();state="stop-force";
			// The no-argument Handler binds to the calling thread's Looper, so ForceStop must run
			// on such a thread.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	// Checking first keeps the timer from overriding a state that Stop already
			    	// changed.
			    	if(state.equals("stop-force"))state="stop";//60秒后重置状态，以便响应下次来电
			        }}, 60000);
		}
	}
}
