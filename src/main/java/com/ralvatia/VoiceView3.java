/*
 * Shows a full-screen recording panel while VoiceRecord is given temp.pcm and temp.wav in the app
 * cache directory. close() measures the WAV's length with MediaPlayer before handing the path and
 * whole seconds to the listener. A 500 ms Timer posts TIME messages through the Handler, and every
 * third tick posts a "speaking" event on EventBus. updateMicStatus() reads the MediaRecorder field
 * and re-posts itself every 88 ms only while that field is non-null. move() sets the cancel state
 * that close() checks before reporting.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrovik.VoiceRecord;
import com.jalvinor.qingsu.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import tools.MyToast;
import tools.User;

public class VoiceView3
{
    MediaRecorder recorder;
    File soundFile;
    ImageView mic;
    TextView text;
    Timer timer;
    TimerTask task;

    int minute, second = 0;
    int second2 = 0;
    boolean recording = false;
    View view;
    public View voice_btn;
    RelativeLayout box;
    public VoiceUtils.Listener listener;
    Context context;
    Activity activity;
    User user;
    File cacheDir;

    public void setListener(VoiceUtils.Listener listener)
    {
        this.listener = listener;
    }

    boolean show = false;

    public VoiceView3(Context context)
    {
        this.context = context;
        // The context must be an Activity, since show() adds the panel to its window.
        activity = (Activity) context;
        this.voice_btn = voice_btn;
        user = new User(context);
        cacheDir = user.CacheDir();

        // Fixed names in the cache directory, so each recording replaces the previous one.
        String dir = context.getCacheDir().getAbsolutePath() + "/";
        path_wav = dir + "temp.wav";
        path_pcm = dir + "temp.pcm";
    }

    public void Vibrate()
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    public void setVoiceBtn(View voice_btn)
    {
        this.voice_btn = voice_btn;
    }

    //开始
    String path_wav;
    String path_pcm;

    public void show()
    {
        show = true;
        view = LayoutInflater.from(context).inflate(R.layout.voice_view, null, false);
        activity.getWindow().addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        box = (RelativeLayout) view.findViewById(R.id.box);
        text = (TextView) view.findViewById(R.id.text);
        mic = (ImageView) view.findViewById(R.id.mic);
        Vibrate();

        StartRecord();
    }

    /**
     * BASE here is twice the value in VoiceView2, so a peak has to be twice as large to reach the
     * same image.
     */
    private int BASE = 600;
    private int SPACE = 88;
    private int MAX = 30;
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    showTime();
                    break;
            }
            super.handleMessage(msg);
        }
        ;
    };
    private Runnable mUpdateMicStatusTimer = new Runnable()
    {
        public void run()
        {
            updateMicStatus();
        }
    };

    private void updateMicStatus()
    {
        // When recorder is null, nothing is drawn and no further poll is scheduled.
        if (recorder != null)
        {
            int ratio = recorder.getMaxAmplitude() / BASE;

            int db = 0; // 分贝
            // A ratio of 0 would make log10 negative infinity, so ratios of 1 or less keep db at
            // 0.
            if (ratio > 1)
            {db = (int) (20 * Math.log10(ratio));}

            handler.postDelayed(mUpdateMicStatusTimer, SPACE);

            // map the level to one of the 14 mic images record_01..record_14
            int db2 = (int) ((float) db / (float) (MAX / 14.0)) + 1;
            if (db2 > 14)
                db2 = 14;
            String num = "";
            if (db2 < 10)
                num = "0" + db2;
            else
                num = "" + db2;
            String packageName = context.getApplicationInfo().packageName;
            int resId = context.getResources().getIdentifier("record_" + num, "drawable", packageName);
            if (Anim)
            {mic.setImageResource(resId);}
            else
            {mic.setImageResource(R.drawable.voice_view_back);}

        }
    }

    public void StartRecord()
    {
        try
        {
            recording = true;
            minute = 0;
            second = 0;

            // A leftover temp.wav is deleted so the new recording does not start next to an old
            // file.
            soundFile = new File(path_wav);
            if (soundFile.exists())
            {soundFile.delete();}

            // Any exception in this block is dropped: recording stays true and no message is
            // shown, so close() still follows its normal path.
            record = new VoiceRecord(context);
            record.setPath(path_pcm,path_wav);
            record.start();

            updateMicStatus();
            StartTime();
        }
        catch (Exception e)
        {}
    }
    /**
     * Replaced by each StartRecord(); StopRecord() stops the most recent one.
     */
    VoiceRecord record;

    public void Speaking()
    {
        String re = "{'type':'" + "speaking" + "'," +
                "'act':'" + "speaking" + "'";
        re += "}";
        EventBus.getDefault().post(re);
    }

    /**
     * Schedules TIME messages every 500 ms after a 10 ms delay; StopTime() nulls timer and task
     * because a cancelled Timer cannot be rescheduled.
     */
    public void StartTime()
    {
        second2 = 0;
        if (timer == null)
        { timer = new Timer();}
        if (task != null)
        { task.cancel();}
        if (task == null)
        {
            task = new TimerTask()
            {
                public void run()
                {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
        }
        if (timer != null && task != null)
        {timer.schedule(task, 10, 500);}
    }

    public void showTime()
    {
        second2++;
        // With 500 ms ticks, every third tick is 1.5 seconds.
        if (second2 % 3 == 0)
        {Speaking();}
    }

    public void StopTime()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if (task != null)
        {
            task.cancel();
            task = null;
        }
    }

    boolean Anim = true;

    public void StopRecord()
    {
        try
        {
            // Exceptions are ignored, including the case where record was never created.
            record.stop();
        }
        catch (Exception e)
        {}
    }

    public void move(int x, int y)
    {
        int[] location = new int[2];
        voice_btn.getLocationOnScreen(location);
        // The cancel zone begins 30 dp above the top of voice_btn on screen.
        if (y <= location[1] - dip2px(30))
        {
            text.setText("松开手指 取消发送");
            text.setBackgroundResource(R.drawable.voice_view_text);
            Anim = false;
        }
        else
        {
            text.setText("向上滑动 取消发送");
            text.setBackgroundResource(0);
            Anim = true;
        }
    }

    public void close()
    {
        // There is no check of show here, so each call repeats the stop and measurement steps.
        show = false;
        StopRecord();
        StopTime();

        // The WAV is opened only to read its duration in milliseconds; errors while opening or
        // preparing are ignored.
        MediaPlayer player = new MediaPlayer();
        FileInputStream fis = null;
        try
        {fis = new FileInputStream(soundFile);
            player.setDataSource(fis.getFD());
            player.prepare(); }
        catch (Exception e)
        {}
        // Integer division truncates, e.g. 4200 ms becomes 4 seconds.
        second = player.getDuration() / 1000;
        player.release();
        // fis is null when the file could not be opened; the resulting exception is dropped by the
        // catch.
        try
        {fis.close();}
        catch (Exception e)
        {}

        try
        {
            // Removes the panel that show() added; a failure only shows a toast.
            ViewGroup Group = (ViewGroup) view.getParent();
            Group.removeView(view);
            view = null;
        }
        catch (Exception e)
        {MyToast.show(context,e.toString());}

        String path = "";
        if (soundFile != null)
        { path = soundFile.getPath().toString(); }
        // Only Anim decides here: outside the cancel zone the listener gets the path and seconds.
        if (Anim)
        {listener.Finish(path,second);}
    }

    public int dip2px(float dpValue)
    {
        // Rounds dp to the nearest pixel, e.g. 30 dp at density 1.5 gives 45.5, truncated to 45.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
