/*
 * Plays raw sound resources through a single shared MediaPlayer held by a process-wide instance.
 * Every play method calls stop() first, so the previous player is stopped and released and only
 * one sound plays at a time. PlayNoSound, play2 and Msg play at volume 0, while play, playOne,
 * playLow and playSound play audibly. plays() steps through an array of resources: the completion
 * listener advances the shared index n and starts the next entry.
 */
package com.calnozo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.jalvinor.qingsu.R;

public class Play {

	MediaPlayer player;
	Context context;

	/**
	 * Built once, from the context of the first getInstance call; contexts passed on later calls
	 * are ignored.
	 */
	private static Play instance;

	AudioManager audioManager;


	private Play(Context context){
		
		this.context = context;
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static Play getInstance(Context context){
		if(instance==null){
			synchronized (Play.class) {
				instance = new Play(context);
			}
		}
		
		return instance;
	}

	
	
	/**
	 * Loops the ring resource muted with no end of its own; it keeps running until stop() or
	 * another play call.
	 */
	public void PlayNoSound(){
		stop();
		try {
			player = MediaPlayer.create(context, R.raw.ring);
			player.setLooping(true);// 循环播放
			player.setVolume(0, 0);// 设置声音
			player.start();
			player.setOnCompletionListener(null);
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Same muted ring as PlayNoSound, but played once.
	 */
	public void play2(){
		stop();
		try {
			
			player = MediaPlayer.create(context, R.raw.ring);
			player.setLooping(false);// 不循环播放
			player.setVolume(0, 0);// 设置声音
			player.start();
			player.setOnCompletionListener(null);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Plays the resource at full volume on the music stream; the stream type is set before
	 * start().
	 */
	public void play(int id){
		stop();
		try {
			player = MediaPlayer.create(context, id);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(false);// 不循环播放
			player.setVolume(1, 1);// 设置声音
			player.start();
			player.setOnCompletionListener(null);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Index into rs, shared by plays, playOne and the completion listener.
	 */
	int n=0;
	int[] rs;
	  /**
	   * On each completion n moves forward; with three resources, completions bring n to 1 and 2
	   * (each playing the next entry) and then to 3, where the chain ends.
	   */
	  MediaPlayer.OnCompletionListener onCompletionListener=new MediaPlayer.OnCompletionListener(){  
	        public void onCompletion(MediaPlayer mp){  
	        	n++;
	        	if (n<rs.length) {
	        		//播放下一个
	        		playOne();
				}else {
					//播放完毕
					player.setOnCompletionListener(null);
				}
	        }  
	    };
	    
	
	    
		/**
		 * n is reset before the first playOne, so a new list always starts from its first entry.
		 */
		public void plays(int[] rs){//播放多个
			stop();
			n=0;
			this.rs = rs;
			if(player!=null){
				player.setOnCompletionListener(null);
			}
			playOne();
		}
	    
	    /**
	     * This is not inside a try, so a failed create or an empty rs throws to the caller.
	     */
	    public void playOne(){
	    	stop();
	    	player = MediaPlayer.create(context, rs[n]);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(false);// 不循环播放
			player.setVolume(1, 1);// 设置声音
			player.start();
			player.setOnCompletionListener(onCompletionListener);
	    }
	
	
	/**
	 * Switches the audio mode only (in-communication on API 11 and above, in-call below) and does
	 * not touch the player.
	 */
	public void changeToReceiver(){
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
		        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);  
		    } else {  
		        audioManager.setMode(AudioManager.MODE_IN_CALL);  
		    }  
	}
	
	
	/**
	 * The old sound stops at once, but the new one is created 1500 ms later on the calling
	 * thread's Handler; a stop() inside that window does not cancel it.
	 */
	public void playLow(final int id){
		stop();
		new Handler().postDelayed(new Runnable(){  
			public void run() {  
			   try {
					player = MediaPlayer.create(context, id);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setLooping(false);// 不循环播放
					player.setVolume(1, 1);// 设置声音
					player.start();
					player.setOnCompletionListener(null);
				} catch (Exception e) {
					
				}
			}  
	     }, 1500);
	}
	
	
	
	public void Msg(String msg){
		stop();
		
		// Any message other than the three listed leaves id at 0.
		int id = 0;
		if (msg.equals("success")) {
			id = R.raw.success;
		}
		if (msg.equals("lost")) {
			id = R.raw.lost;
		}
		if (msg.equals("fail")) {
			id = R.raw.fail;
		}
		
		try {
			player = MediaPlayer.create(context, id);
			player.setLooping(false);// 不循环播放
			player.setVolume(0, 0);// 设置声音
			player.start();
			player.setOnCompletionListener(null);
		} catch (Exception e) {
			
		}
	}
	
	//播放自定义的声音
	public void playSound(int id){
		stop();
		try {
			player = MediaPlayer.create(context, id);
			player.setLooping(false);// 不循环播放
			player.setVolume(10, 10);// 设置声音
			player.start();
			player.setOnCompletionListener(null);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Release and null the player so the next play call creates a fresh one; exceptions during
	 * stop are ignored.
	 */
	public void stop(){
		try {
			if(player!=null){
				player.stop();
				player.release();
				player = null;
			}
		} catch (Exception e) {
			
		}
	}

}
