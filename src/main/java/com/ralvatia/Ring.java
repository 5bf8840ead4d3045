/*
 * Plays the system notification sound or ringtone through one static Ringtone. Both msg and ring
 * first stop the shared Play instance and any sound still playing, so only one sound is heard at a
 * time, and stop ends playback from an instance.
 */
package com.ralvatia;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.calnozo.Play;

public class Ring {
	/**
	 * Shared by all callers. It holds whichever sound was started last, or null after a stop.
	 */
	public static Ringtone ringtone;
	
	public static void msg(Context c){
		Play.getInstance(c).stop();
		
			if(ringtone!=null){
				if(ringtone.isPlaying())ringtone.stop();
			}
			ringtone=null;
		
		
	    // Any exception is printed and swallowed. ringtone was already set to null above, so a
	    // failed lookup leaves nothing to stop later.
	    try {         
	    	AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	    	
	    	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        
	        ringtone = RingtoneManager.getRingtone(c.getApplicationContext(), notification);  
	        ringtone.play();
	        
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}
	
	
	
	
	/**
	 * An instance method, but it clears the static ringtone, so it stops a sound started by any
	 * caller.
	 */
	public void stop(Context c){
		Play.getInstance(c).stop();
		if(ringtone!=null)if(ringtone.isPlaying())ringtone.stop();
	    ringtone = null;
	}
	
	/**
	 * Same steps as msg, but with the default ringtone URI in place of the notification one.
	 */
	public static  void ring(Context c){
		
		Play.getInstance(c).stop();
		
		if(ringtone!=null){
			if(ringtone.isPlaying())ringtone.stop();
			ringtone=null;
		}

	    try {         
	    	AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
	    	
	    	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	        
	        ringtone = RingtoneManager.getRingtone(c.getApplicationContext(), notification);  
	        ringtone.play();
	        
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}
}
