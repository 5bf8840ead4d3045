/*
 * One shared MediaPlayer plays one voice clip at a time, tracked by the id in cur. A click on the
 * current id toggles between playing and stopped. A click on another id starts the new clip and
 * tells the listener to stop the old id and start the new one. Preparing runs on a new thread
 * through prepareAsync, and onPrepared starts playback only if playing is still true. onCompletion
 * clears playing and reports stop for cur.
 */
package com.ralvatia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import tools.MyToast;

public class VoicePlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    String url;
    Context context;
    public String cur="";//当前id
    public boolean playing=false;
    public Listener listener;
    public static VoicePlayer instance;

    public VoicePlayer(Context ctx) {
        context=ctx;
        setOnPreparedListener(this);
        setOnCompletionListener(this);
    }
    /**
     * The player is created on the first call with that call's context, and later contexts are
     * ignored.
     */
    public static VoicePlayer getInstance(Context ctx) {
        if (instance == null) {
            instance = new VoicePlayer(ctx);
        }
        return instance;
    }
    public void click(String u,String cur_p,Listener l){
        listener=l;
        url = u;
        // Example: cur "a" playing, and a click on "a" stops it. A click on "b" reports stop("a")
        // and start("b") and sets cur to "b". On the first click cur is "", so stop("") is
        // reported.
        if(cur.equals(cur_p)){
            if(!playing){
                playing=true;
                voice_start();
                l.start(cur_p);
            }else{
                playing=false;
                voice_stop();
                l.stop(cur_p);
            }

        }else{//不一样
            voice_start();
            playing=true;
            l.stop(cur);
            l.start(cur_p);
            cur=cur_p;
        }
    }
    public void voice_start(){
        Thread t=new Thread(){
            public void run(){
                // reset() returns the player to the idle state so a new data source can be set,
                // and the lock runs overlapping starts one after another.
                synchronized (VoicePlayer.this) {
                try {
                    reset();
                    setAudioStreamType(AudioManager.STREAM_MUSIC);
                    setDataSource(url);
                    prepareAsync();
                } catch (IOException e) {
                    MyToast.show(context,e.toString());
                } catch(Exception e) {
                    Log.e("----","error-"+e.toString());
                    MyToast.show(context, e.toString());
                }
                }
            }
        };
        t.start();
    }
    public void voice_stop(){
        if(isPlaying()) {
            stop();
        }
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(listener!=null){listener.stop(cur);}
        playing=false;
        if(isPlaying()) {
            stop();
        }
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stop that comes between prepareAsync and this callback clears playing, which cancels
        // the start.
        if(playing){
            start();
        }
    }
    public void SetListener(Listener l){listener=l;}
    public interface Listener{
        void start(String id);
        void stop(String id);
    }
}
