/*
 * Plays one voice clip at a time for MyVoice views, either from a server URL or from a cached
 * temp.wav, and drives the countdown shown on the active view. A tap reaches Click on the shared
 * instance from getInstance, which picks start, stop or switch; Start prepares the source on a
 * background thread, and Prepare, run from the prepared callback, starts playback and the 100 ms
 * timer. Each tick posts to handler, which reads the position and pushes the remaining seconds to
 * the current voice. The static player, index and voice are shared state: index -1 means nothing
 * is active, and Stop clears player so the next getInstance builds a new one.
 */
package com.almefen;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.jalvinor.qingsu.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import tools.MyToast;
import tools.User;

public class MyPlayer extends MediaPlayer
{
    /**
     * Base address for relative clip URLs, read from resources each time an instance is built;
     * PlayURL joins it to the URL with a slash.
     */
    public  static String voice_server;

    /**
     * Both listeners are attached by initListener before each Start; completion runs the same stop
     * path as tapping the playing voice.
     */
    MediaPlayer.OnPreparedListener listener_prepare	=new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            Prepare();
        }
    };
    MediaPlayer.OnCompletionListener listener_complate=new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            StopTry();
        }
    };






    /**
     * Message codes for handler; only TIMER is handled.
     */
    final static int PLAY	=1;
    final static int TIMER	=2;
    //播放的位置
    int pos		=0;
    //剩余时间 秒
    int second	=0;
    /**
     * Ticking starts only when neither a timer nor a task existed: each existing one is cancelled
     * and nulled instead, and the guard below then returns without scheduling, so this begins a
     * 100 ms tick with no delay only from the cleared state StopTime leaves.
     */
    public void StartTime()
    {
        if(timer==null)
        {timer =new Timer(); }
        else
        {
            timer.cancel();
            timer.purge();
            timer =null;
        }

        if(task==null)
        {
            task = new TimerTask()
            {
                // Runs on the timer's thread, so it only posts a message and the view update
                // happens on handler's thread.
                public void run() {
                    handler.sendEmptyMessage(TIMER);
                }
            };
        }
        else
        {
            task.cancel();
            task=null;
        }

        if(timer==null || task==null) return;
        timer.schedule(task, 0, 100);
    }
    /**
     * Besides cancelling the tick, puts the current voice back to its idle look showing the full
     * length.
     */
    public void StopTime()
    {
        if(timer!=null)
        {
            timer.cancel();
            timer =null;
        }
        if(task!=null)
        {
            task.cancel();
            task=null;
        }

        if(voice!=null)
        {
            voice.playing	=false;
            voice.UI(length,index);
        }
    }
    /**
     * Built with no looper argument, so it is bound to the thread that creates the instance, which
     * is the UI thread when creation comes from a click.
     */
    final Handler handler=new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case TIMER:
                    Timer();
                    break;
            }
        }
    };

    /**
     * Turns playback position into remaining seconds; e.g. length 12 and position 4500 ms give pos
     * 4 and second 8, shown as 8''. Does nothing when the player is gone or paused, and any error
     * is swallowed.
     */
    public void Timer()
    {
        try
        {
            if( player!=null && player.isPlaying() )
            {pos	=player.getCurrentPosition()/1000;}
            else
            {return;}

            second	=length-pos;
            voice.UI(second,index);
        }
        catch (Exception e) {}
    }
    /**
     * Shared instance handed out by getInstance; Stop sets it to null.
     */
    private static MyPlayer player;
    Context context;
    public MyPlayer(Context context)
    {
        this.context=context;
        voice_server=context.getString(R.string.voice);
    }


   //当前播放ID
    public static int index=-1;
   //当前播放语音
    public static MyVoice voice;

    /**
     * Decides by comparing the tapped view's index with the active index.
     */
    public void Click(MyVoice voice_this)
    {
        //1 当前没有播放 播放点击
        if(index==-1)
        {
            voice	=voice_this;
            index	=voice_this.index;
            StartTry();
            return;
        }

        //2 点击正在播放的Voice 停止
        if(index==voice_this.index)
        {
            voice	=voice_this;
            if(voice.playing==true)
            {
                StopTry();
            }
            else
            {
                StartTry();
            }
            return;
        }

        //3 点击其他播放中的Voice
        if(index!=voice_this.index)
        {
            // Switching: the old view is marked idle and the new one shown playing; the player is
            // not released here but reset by PlayURL or PlayFile.
            voice.playing	=false;
            voice.UI(-1,index);

            voice_this.playing	=true;
            voice_this.UI(-1,voice_this.index);
            // voice still points to the old view here, so StopUI resets that one to 0 seconds.
            StopUI();

            voice		=voice_this;
            index	=voice_this.index;
            StartTry();
            return;
        }
    }



    /**
     * Clip length in whole seconds, set in Prepare and used for the countdown.
     */
    int length  = 0;
    Timer timer	=null;
    TimerTask task  =null;
    //开始播放
    public void StartTry()
    {
        try{Start();}catch (Exception e){}
    }



    /**
     * Prepares the source off the UI thread because synchronous prepare blocks until ready. A URL
     * containing temp anywhere selects the cached file instead of the network.
     */
    public void Start()
    {

        StartUI();
        initListener();

        Thread mThread=new Thread()
        {
            public void run()
            {

                if(voice.url.indexOf("temp")==-1)
                {
                    PlayURL();
                }
                else
                {
                    PlayFile();
                }
            }
        };

        mThread.start();
    }

    //开始时UI变换
    public void StartUI()
    {
        if(voice!=null)
        {
            voice.playing	=true;
            voice.UI(-1,index);
        }
    }

    //准备时
    public void Prepare()
    {
        // Nothing happens if Stop has already cleared the shared player before the callback fires.
        if(player==null)
        {return;}


        try
        {
            StartTime();
            voice.playing	=true;
            player.start();
            // Duration in ms truncated to seconds, e.g. 12800 gives 12.
            length		=player.getDuration()/1000;
            voice.length	=length;
        }
        catch (Exception e)
        {

        }

    }

    //尝试停止播放
    public void StopTry()
    {
        try{Stop();}catch (Exception e){}
    }

    //停止播放并释放
    public void  Stop()
    {
        // UI is reset first, and index becomes -1 so the next Click takes the first case; stop,
        // reset and release then run on their own thread.
        StopUI();
        // The player is taken out here, so a voice tapped while the thread runs gets a new one.
        final MyPlayer stopped=MyPlayer.player;
        MyPlayer.player=null;
        index=-1;
        Thread mThread=new Thread()
        {
            public void run()
            {
                try
                {
                    if(stopped!=null)
                    {
                        if(stopped.isPlaying())
                        {
                            stopped.stop();
                        }

                        stopped.reset();
                        stopped.release();
                    }
                }
                catch (Exception e)
                {

                }
            }
        };

        mThread.start();
    }
    //停止时UI变换
    public void StopUI()
    {
        // Passing 0 makes MyVoice show its idle look with the full length.
        StopTime();
        second          =0;
        if(voice!=null) {
            voice.playing = false;
            voice.UI(0,index);
        }
    }
    //获取实例
    public static MyPlayer getInstance(Context context)
    {
        // Lazily creates the shared player; the context of the first caller after each Stop is the
        // one kept.
        if(player==null)
        {
            player=new MyPlayer(context);
        }
        return player;
    }



    //播放URL
    public void PlayURL()
    {
        // Resets before setting the source so the same player can be reused after an earlier clip.
        // A URL with no http anywhere is treated as relative, e.g. a/b.mp3 becomes
        // voice_server/a/b.mp3.
        try
        {
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String vurl=voice.url;
            if(vurl.indexOf("http")==-1)
            {
                vurl=voice_server+"/"+voice.url;
            }
            player.setDataSource(vurl);
            player.prepare();
        }
        catch (Exception e)
        {

        }
    }
    //加载内部文件

    public void PlayFile()
    {
        try {


            User user=new User(context);
            // Reads temp.wav from the cache directory whatever the voice URL holds, hands its
            // descriptor to the player and starts it directly after prepare; errors are shown as a
            // toast.
            String basePath=context.getCacheDir().getAbsolutePath()+"/";
            File file  =new File(basePath,"temp.wav");
            FileInputStream fis=new FileInputStream(file);
            player.reset();
            player.setDataSource(fis.getFD());
            player.prepare();
            player.start();


        }
        catch (Exception e)
        {
            MyToast.show( context,e.toString());
        }
    }

    public void  initListener()
    {
        try
        {
            // Skipped when no shared player exists.
            if(player==null)
            {return;}

            player.setOnPreparedListener(listener_prepare);
            player.setOnCompletionListener(listener_complate);
        }
        catch (Exception e){}
    }
}
