/*
 * Shows a full-screen recording panel over the current activity while a VoiceRecord captures audio
 * into temp.wav in the app cache directory. Level callbacks from VoiceRecord reach a Handler as DB
 * messages, which pick one of fourteen mic images and print the elapsed seconds. A separate 500 ms
 * Timer sends TIME messages, and every third tick posts a "speaking" event on EventBus. move()
 * compares the finger with the voice button to switch between send and cancel states. close()
 * stops recording, removes the panel and reports the file path and seconds to the listener unless
 * the cancel state is set. setVoiceBtn() and setListener() must be called before move() and
 * close() are used.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrovik.VoiceRecord;
import com.jalvinor.qingsu.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import tools.MyToast;
import tools.User;

public class VoiceView {
    MediaRecorder recorder;
    ImageView mic;
    TextView text,c_second;
    Timer timer;
    TimerTask task;
    File soundFile;
    int minute, second = 0;
    int second2 = 0;
    /**
     * Set true when StartRecord begins and false only if it throws; close() requires it to be true
     * before calling the listener.
     */
    boolean recording = false;
    VoiceRecord record;
    View view;
    public View voice_btn;
    RelativeLayout box;
    public VoiceUtils.Listener listener;
    Context context;
    Activity activity;
    User user;
    File cacheDir;

    public void setListener(VoiceUtils.Listener listener) {
        this.listener = listener;
    }

    /**
     * True between show() and close(); close() returns early when it is false, so a second close,
     * for example a finger release after the 60-second auto-close, does nothing.
     */
    boolean show = false;

    public VoiceView(Context context) {
        this.context = context;
        // The context must be an Activity, since show() adds the panel to its window; any other
        // Context throws ClassCastException here.
        activity = (Activity) context;
        this.voice_btn = voice_btn;
        user = new User(context);
        cacheDir = user.CacheDir();
        // Both recording paths are fixed names in the cache directory, so each new recording
        // replaces the previous one.
        String dir = context.getCacheDir().getAbsolutePath() + "/";
        path_wav = dir + "temp.wav";
        path_pcm = dir + "temp.pcm";
    }

    public void Vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    public void setVoiceBtn(View voice_btn) {
        this.voice_btn = voice_btn;
    }

    //开始
    String path_wav;
    String path_pcm;
    public void show() {
        show = true;
        // Per-session reset: lock re-enables level updates after an auto-close, Anim starts in the
        // send state and second3 restarts the seconds display.
        lock =false;
        Anim = true;
        second3 = 0;
        view = LayoutInflater.from(context).inflate(R.layout.voice_view, null, false);
        // -1 is MATCH_PARENT for both sizes, so the panel covers the whole window on top of the
        // existing content.
        activity.getWindow().addContentView(view, new ViewGroup.LayoutParams(-1, -1));
        box = (RelativeLayout) view.findViewById(R.id.box);
        text = (TextView) view.findViewById(R.id.text);
        mic = (ImageView) view.findViewById(R.id.mic);
        c_second = (TextView) view.findViewById(R.id.second);
        Vibrate();
        StartRecord();
        // Posted after recording has started so subscribers can stop any playback; the payload is
        // a JSON-like string using single quotes.
        String re = "{'type':'" + "play-stop" + "'";
        re += "}";
        EventBus.getDefault().post(re);
    }

    static final int TIME = 1;
    static final int DB = 2;
    /**
     * Called by VoiceRecord with elapsed seconds and a level; the values go through the Handler so
     * the views are changed on the Handler's thread.
     */
    VoiceRecord.DBListener dbListener = new VoiceRecord.DBListener() {
        @Override
        public void show(int s,double db) {
            Message message = new Message();
            message.what = DB;
            message.obj = db;
            second3 = s;
            handler.sendMessage(message);
        }
    };
    /**
     * Set once the 60-second limit closes the panel, so DB messages still queued afterwards do not
     * touch the views.
     */
    boolean lock = false;
    /**
     * Built with the no-argument constructor, so it runs messages on the Looper of the thread that
     * constructs VoiceView.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case TIME:
                    showTime();
                    break;
                case DB:
                    showDB(msg.obj.toString());
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    int second3;

    public void showDB(String st_db) {
if (lock)
    return;

        // Any level string longer than five characters is replaced by "0", so for example
        // "12.3456" shows the lowest image, record_01.
        if(st_db.length()>5)
            st_db = "0";

        try {
            // map the level to one of the 14 mic images record_01..record_14
            int db = (int) (Float.parseFloat(st_db) / 5.714286F) + 1;
            if (db>14)
                db = 14;
            String num = "";
            // Two-digit padding matches the drawable names, e.g. 8 becomes "08".
            if (db<10)
                num = "0"+db;
            else
                num = ""+db;
            String packageName = context.getApplicationInfo().packageName;
            int resId = context.getResources().getIdentifier("record_"+num, "drawable", packageName);
        // In the cancel state the level image is replaced by voice_view_back.
        if (Anim) {
            mic.setImageResource(resId);
        } else {
            mic.setImageResource(R.drawable.voice_view_back);
        }

            // Shown as 00:ss, e.g. 7 gives "00:07" and 42 gives "00:42".
            if (second3 >= 10)
                c_second.setText("00:"+second3);
            else
                c_second.setText("00:0"+second3);

            // At 60 seconds the session ends as if the finger were released: lock blocks further
            // updates and close() reports the result unless in the cancel state.
            if (second3>=60){
                lock = true;
                close();
            }
            Log.e("--","second3:"+second3);

        } catch (Exception e) {
            MyToast.show(context,e.toString());
        }
    }

    public void StartRecord() {
        try {
            recording = true;
            minute = 0;
            second = 0;

            // A leftover temp.wav is deleted first so the new recording does not start next to an
            // old file of the same name.
            soundFile = new File(path_wav);
            Log.e("--","--wav:"+path_wav);
            if (soundFile.exists()) {
                soundFile.delete();
            }

            record = new VoiceRecord(context);
            record.setDBListener(dbListener);
            record.setPath(path_pcm,path_wav);
            record.start();

            // The timer drives only the speaking events; elapsed seconds come from the DB
            // callbacks.
            StartTime();
        } catch (Exception e) {
            recording = false;
            MyToast.show(context, e.toString());
        }
    }

    public void Speaking() {
        String re = "{'type':'" + "speaking" + "'," +
                "'act':'" + "speaking" + "'";
        re += "}";
        EventBus.getDefault().post(re);
    }

    /**
     * Schedules TIME messages every 500 ms after a 10 ms delay; a cancelled Timer cannot be
     * rescheduled, which is why StopTime() sets timer and task to null so the next start creates
     * fresh ones.
     */
    public void StartTime() {
        second2 = 0;
        if (timer == null) {
            timer = new Timer();
        }
        if (task != null) {
            task.cancel();
        }
        if (task == null) {
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = TIME;
                    handler.sendMessage(message);
                }
            };
        }
        if (timer != null && task != null) {
            timer.schedule(task, 10, 500);
        }
    }

    public void showTime() {
        second2++;
        // With 500 ms ticks, every third tick is 1.5 seconds, so events go out on ticks 3, 6, 9
        // and so on.
        if (second2 % 3 == 0) {
            Speaking();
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

    boolean Anim = true;

    public void StopRecord() {
        try {
            // Exceptions are dropped, including a NullPointerException when StartRecord never
            // created record.
            record.stop();
        } catch (Exception e) {
        }
    }

    public void move(int x, int y) {
        int[] location = new int[2];
        voice_btn.getLocationOnScreen(location);
        // The cancel zone begins 30 dp above the top edge of voice_btn on screen, so y must be a
        // screen coordinate to match getLocationOnScreen.
        if (y <= location[1] - dip2px(30)) {
            text.setText("松开手指 取消发送");
            text.setBackgroundResource(R.drawable.voice_view_text);
            // The hints read "release finger to cancel sending" and "slide up to cancel sending";
            // Anim false means cancel, which swaps the mic image and stops close() from calling
            // the listener.
            Anim = false;
        } else {
            text.setText("向上滑动 取消发送");
            text.setBackgroundResource(0);
            Anim = true;
        }
    }

    public void close() {
        if (!show)return;

        show = false;
        StopRecord();
        StopTime();

        try {
            // Detaches the panel added in show(); a failure only shows a toast and does not stop
            // the result from being delivered.
            ViewGroup Group = (ViewGroup) view.getParent();
            Group.removeView(view);
            view = null;
        } catch (Exception e) {
            MyToast.show(context, e.toString());
        }

        String path = "";
        if(soundFile!=null){
            path = soundFile.getPath().toString();
        }

        if (Anim && recording) {
            // second3 is the last seconds value reported by VoiceRecord, not a length read from
            // the file.
            listener.Finish(path,second3);
            Log.e("--", "finish");
        }
    }

    /**
     * Rounds dp to the nearest pixel: at density 3.0, 30 dp gives 90 + 0.5 = 90.5, truncated to
     * 90.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
