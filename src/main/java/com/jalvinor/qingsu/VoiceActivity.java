/*
 * Records a voice clip after a three-second countdown, lets the user replay it, uploads the WAV
 * file to object storage, then registers it with the server. One Timer ticks each second into the
 * handler: ready_num counts 3, 2, 1 down to 0, where recording starts, and below zero second2
 * counts the recorded seconds. The upload listener's success calls Save, and the handler's SAVE
 * case shows the result. Conf fetches the storage endpoint and bucket and reinitialises the
 * uploader, replacing the defaults set in onCreate.
 */
package com.jalvinor.qingsu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;
import com.telrovik.VoicePlayer;
import com.telrovik.VoiceRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import oss.YunUpload;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class VoiceActivity extends MyActivity {
    Context context;
    User user;
    String uid = "";
    String sid = "";

    LinearLayout btn_new;
    LinearLayout btn_next;
    LinearLayout btn_start;
    LinearLayout btn_stop;
    TextView c_num;
    /**
     * Is 3 when idle, drops by one each tick, and is negative while recording; stop resets it to
     * 3.
     */
    int ready_num = 3;
    Timer timer;
    TimerTask task;
    String path_wav;
    String path_pcm;
    VoiceRecord record;
    VoicePlayer player;

    /**
     * The count of recorded seconds, raised once per tick after recording starts and sent as the
     * clip length.
     */
    int second2 = 0;

    String response = "";

    String voice_url;
    File soundFile;
    public String oss_key;

    /**
     * These codes go to handler. Only TIME, SAVE, CONF and -1 are handled there.
     */
    static final int TIME=1;
    static final int UPLOAD_VOICE=2;
    static final int SAVE=3;
    static final int CONF=4;
    static final int CHECK=5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.voice);
        user = new User(context);
        uid = user.getUID();
        sid = user.getSID();

        // Both paths are fixed names in the cache directory, so each recording overwrites the
        // last.
        String path = context.getCacheDir().getAbsolutePath()+"/";
        path_wav = path+"temp.wav";
        path_pcm = path+"temp.pcm";

        player = (VoicePlayer)findViewById(R.id.voice);
        c_num = (TextView)findViewById(R.id.c_num);
        btn_new = (LinearLayout)findViewById(R.id.btn_new);
        btn_start = (LinearLayout)findViewById(R.id.btn_start);
        btn_stop = (LinearLayout)findViewById(R.id.btn_stop);
        btn_next = (LinearLayout)findViewById(R.id.btn_next);

        NewRecord();

        // These defaults stay in use unless Conf2 parses the server configuration.
        YunUpload yunUpload = YunUpload.getInstance(context);
        yunUpload.init("http://oss-cn-shanghai.aliyuncs.com", "yun-voice");
        Conf();
    }

    public void upload(){
        Pop.getInstance(context).show("loading","正在上传");

        File file = new File(path_wav);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String key = sdf.format(date);
        // The key is uid, a dash, a 14-digit timestamp to the second, and ".wav"; Save sends this
        // same field to the server.
        oss_key = uid+"-"+key+".wav";
        YunUpload yunUpload = YunUpload.getInstance(context);
        yunUpload.upload(oss_key,path_wav,listener);
    }

    public void log(String msg){
        Log.e("-",msg);
    }

    /**
     * Runs after a successful upload and posts the storage key and duration, with id "0" and empty
     * cover and remark. The reply goes through the response field to Save2.
     */
    public void Save(){
        Pop.getInstance(context).show("loading","正在保存");
        new Thread() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sid", sid);
                params.put("id", "0");
                params.put("act", "save");
                params.put("url", oss_key);
                params.put("second", second2+"");
                params.put("cover", "");
                params.put("remark", "");
                String url = getString(R.string.server);
                url += "voice/add.jsp";
                response = myURL.post(url, params);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(SAVE);
                }
            }
        }.start();
    }

    /**
     * On failure it hides the spinner and asks the user to retry; on success the returned url is
     * ignored and Save uses oss_key.
     */
    YunUpload.Listener listener = new YunUpload.Listener() {
        @Override
        public void fail() {
            Pop.getInstance(context).cancel();
            Alert.show(context,"上传失败，请重试");
        }

        @Override
        public void success(String url) {
            Save();
        }
    };

    /**
     * A reply of exactly "ok" counts as published; any other text is shown to the user as the
     * message.
     */
    public void Save2(){
        Log.e("--",response);
        if(response.equals("ok")){
            Pop.getInstance(context).show("ok","发布成功");
        }else{
            Pop.getInstance(context).cancel();
            Alert.show(context,response);
        }
    }

    /**
     * Written by Conf's worker thread and read by Conf2 on the main thread.
     */
    String response_conf ;
    public void Conf(){
        new Thread() {
            public void run() {
                String url = getString(R.string.server);
                long t = System.currentTimeMillis();
                url += "call/conf.jsp?t="+t;
                response_conf = myURL.get(url);
                if(response_conf.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(CONF);
                }
            }
        }.start();
    }

    /**
     * If either key is missing, the exception text is shown as a toast and the onCreate storage
     * defaults remain.
     */
    public void Conf2(){
        try {
            JSONObject obj = new JSONObject(response_conf);

            String endpoint = obj.getString("endpoint");
            String bucket_voice = obj.getString("bucket_voice");

            YunUpload yunUpload = YunUpload.getInstance(context);
            yunUpload.init(endpoint, bucket_voice);
        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_new:
                NewRecord();
                break;
            case R.id.btn_start:
                Check();
                break;
            case R.id.btn_stop:
                stop();
                break;
            case R.id.btn_next:
                upload();
                break;
        }
    }

    /**
     * Stops any playback and resets the screen so only the prompt and the start button show.
     */
    public void NewRecord(){
        player.stop();

        c_num.setVisibility(View.VISIBLE);
        c_num.setText("准备录音");
        btn_start.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        btn_next.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the timer before stopping the recorder, so no tick arrives in between. The button is
     * visible only while recording, and showTime calls this past 300 seconds, so record is always
     * set here.
     */
    public void stop(){
        ready_num=3;
        c_num.setVisibility(View.INVISIBLE);
        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.VISIBLE);
        btn_next.setVisibility(View.VISIBLE);
        player.setVisibility(View.VISIBLE);
        StopTime();
        record.stop();

        // Clips of 5 seconds or less are rejected and the screen returns to the start state;
        // longer clips are handed to the player with the length appended after "?".
        if(second2<=5){
            MyToast.show(context,"录音时间太短 请重新录制");
            NewRecord();
        }else{
            player.setData(path_wav+"?"+second2);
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

    /**
     * Below API 23 the permission is granted at install, so the countdown starts at once.
     * Otherwise request code 1 sends the answer to onRequestPermissionsResult.
     */
    public void Check(){
        if (Build.VERSION.SDK_INT < 23) {
            StartTime();
            return;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * Creates a new recorder for each take, writing PCM and then WAV to the cache paths. showTime
     * calls it when the countdown reaches zero.
     */
    public void StartRecord(){
        record = new VoiceRecord(context);
        record.setPath(path_pcm,path_wav);
        record.start();

        c_num.setVisibility(View.VISIBLE);
        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.VISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        btn_next.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If granted, the countdown starts. If denied and a rationale can be shown, Ask requests
        // again; if denied without a rationale, as after "don't ask again", Fail points the user
        // to the app settings.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                StartTime();
            }else{
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0]);
                if(!showRationale){
                    Fail();
                }else{
                    Ask();
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns early while a countdown or recording is under way (ready_num below 3), so a second
     * tap cannot start another timer.
     */
    public void StartTime() {
        second2 = 0;
        if(ready_num<3){
            return;
        }
        if(timer == null){
            timer = new Timer();
        }
        if (task != null) {
            task.cancel();
        }
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    Message msg=new Message();
                    msg.what=TIME;
                    handler.sendMessage(msg);
                }
            };
        }
        if (timer != null && task != null) {
            // The first tick comes after 10 ms and then one each second, so "3" appears almost at
            // once.
            timer.schedule(task, 10, 1000);
        }
    }

    /**
     * Tick trace: ticks 1 to 3 show 3, 2 and 1 with a zoom-in; tick 4 (ready_num 0) shows 00:00
     * and starts recording; later ticks raise second2. At second2 = 301 stop runs, and the return
     * skips the decrement because stop has already reset ready_num to 3.
     */
    public void showTime(){

        if(ready_num>0) {
            c_num.setVisibility(View.VISIBLE);
            c_num.setText(ready_num + "");

            ScaleAnimation animation = new ScaleAnimation(2.5f, 1f, 2.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(200);
            c_num.startAnimation(animation);
        }

        if(ready_num==0){
            c_num.setVisibility(View.VISIBLE);
            c_num.setText("00:00");
            StartRecord();
        }

        if(ready_num<0) {
            second2 ++;
            c_num.setVisibility(View.VISIBLE);
            c_num.setText(Second(second2));
            if(second2>300){
                stop();
                return;
            }
        }
        ready_num--;
    }

    /**
     * Formats seconds as zero-padded mm:ss; for example 125 gives 2 minutes and 5 seconds,
     * "02:05", and the 301-second limit gives "05:01".
     */
    public String Second(int sec){
        int min = sec/60;
        int sec2 = sec%60;

        String str="";
        if(min<10){
            str += "0";
        }
        str += min+":";

        if(sec2<10){
            str += "0";
        }
        str += sec2;

        return str;
    }

    /**
     * On "ok" it opens this app's system settings page so the microphone permission can be turned
     * on by hand.
     */
    public void Fail(){
        MsgDialog msgDialog = new MsgDialog(context,"录音权限","录音失败，请手动打开麦克风录音权限","取消","确定");
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")){
                    Uri packageURI = android.net.Uri.parse("package:"+context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intent);
                }
            }
        };
        msgDialog.show();
    }

    /**
     * On "ok" it repeats the request with the same code 1, so the answer returns to
     * onRequestPermissionsResult.
     */
    public void Ask(){
        MsgDialog msgDialog = new MsgDialog(context,"录音权限","为确保录音成功，请允许麦克风录音权限","取消","确定");
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")){
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
            }
        };
        msgDialog.show();
    }

    /**
     * The recorder is stopped only while recording (ready_num below 0); it becomes -1 on the same
     * tick that starts recording.
     */
    @Override
    protected void onDestroy() {
        StopTime();
        if(record != null && ready_num < 0){
            record.stop();
        }
        super.onDestroy();
    }

    /**
     * The -1 case hides any spinner before alerting, so a failed save or config request does not
     * leave the loading pop-up showing.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case -1:
                    Pop.getInstance(context).cancel();
                    Alert.show(context,"网络错误，请重试");
                    break;
                case TIME:
                    showTime();
                    break;
                case SAVE:
                    Save2();
                    break;
                case CONF:
                    Conf2();
                    break;
            }
        }
    };
}
