/*
 * Records a spoken reply to a dub, uploads the WAV file and submits it to the server. Tapping
 * start checks the microphone permission, runs a 3-2-1 countdown through a delayed runnable, then
 * starts VoiceRecord, whose volume callbacks are posted through handler to the UI thread to update
 * the clock and collect volume samples. Stopping, by button or at five minutes, checks the length,
 * downsamples the volumes and shows the player with redo and submit buttons. Submit uploads the
 * file under oss_key, and on success a background thread posts uid, dub_id, duration and the
 * volume list, and the server's message closes the screen. A separate one-second Timer, started
 * only when user.getFirst() is true, sends view notifications until the countdown starts or two
 * minutes pass.
 */
package com.jalvinor.qingsu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.telrovik.VoiceRecord;
import com.my.MyActivity;
import com.my.Pop;
import com.my.TalkMenu;
import com.belvelor.AnswerPlayer;
import com.belvelor.TalkNotify;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import oss.YunUpload;

import tools.MyLog;
import tools.MyToast;
import tools.PermitFloat;
import tools.User;
import tools.myURL;

public class DubReplyActivity extends MyActivity {

    EditText c_content;
    TextView c_remark;
    View record_div;
    TalkMenu btn_submit;
    TextView  c_title;

    Context context;
    String uid = "";
    String uid2 = "";

    String sid = "";
    /**
     * ready_num drives the pre-recording countdown; starting at -10 keeps showTime from treating
     * the countdown as running. second2 holds elapsed recording seconds from the recorder callback
     * and is later replaced by the measured WAV duration.
     */
    int ready_num = -10, second2 = 0;

    /**
     * response carries the reply post result from the worker thread to Reply2; voice_url is what
     * Reply sends as voice and is set to oss_key once the upload succeeds.
     */
    String response = "", response2 = "",voice_url = "",talk_id;

    VoiceRecord record;
    AnswerPlayer player;
    File soundFile;
    /**
     * Both paths are fixed names in the cache directory, so each new recording overwrites the
     * previous temp files.
     */
    String path_pcm, path_wav;//录音的文件及格式

    /**
     * Built in onCreate as uid, a dash, a yyyyMMddHHmmss timestamp and ".wav", for example uid 42
     * gives "42-" plus 14 digits plus ".wav"; it keeps its default null when onCreate returns
     * early.
     */
    public String oss_key; //上传到oss的文件名

    /**
     * True from StartRecord until stop; showDB updates the clock only while it is set, and
     * onDestroy uses it to stop an active recording.
     */
    boolean recording = false;
    String bucket_dub = "yun-dubs";
    /**
     * Set to "record" by Check so that onRequestPermissionsResult knows a granted permission
     * should start the countdown.
     */
    String voice_act = "input"; //voice 作用标记
    User user;

    /**
     * dbs gets one value per volume callback, floored at 20; ds is the list of at most 201 values
     * sent as voice_db.
     */
    ArrayList<Integer> dbs = new ArrayList<>(); //实时音量大小
    ArrayList<Integer> ds = new ArrayList<>();//音频显示大小

    int version_code = 0;
    String dub_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and lets the activity wake the device and appear over the lock
        // screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        context = this;
        setContentView(R.layout.dub_reply);
        user = new User(context);


        dbs = new ArrayList<>();
        ds = new ArrayList<>();


        c_submit = (TextView) findViewById(R.id.c_submit);
        c_mic = (ImageView) findViewById(R.id.c_mic);
        c_remark = (TextView) findViewById(R.id.c_remark);
        c_content = (EditText) findViewById(R.id.c_content);
        // Stops the soft keyboard from opening when the content field gets focus.
        c_content.setShowSoftInputOnFocus(false);

        //初始化数据
        String content = user.Request("content");
        c_content.setText(content);
        String remark = user.Request("remark");
        // dub_id identifies the dub being answered and is posted with the reply.
        dub_id = user.Request("dub_id");

        if (remark.equals("")) {
            c_remark.setVisibility(View.GONE);
        } else {
            c_remark.setVisibility(View.VISIBLE);
            c_remark.setText(remark);
        }
        //初始化数据完毕




        record_div = findViewById(R.id.record_div);
        btn_submit = (TalkMenu) findViewById(R.id.btn_submit);
        c_title = (TextView) findViewById(R.id.c_title);
        uid = user.getUID();
        sid = user.getSID();



        String path = context.getCacheDir().getAbsolutePath() + "/";//录音文件根路径
        path_wav = path + "temp.wav";
        path_pcm = path + "temp.pcm";
        player = (AnswerPlayer) findViewById(R.id.voice);
        c_num = (TextView) findViewById(R.id.c_num);
        c_second = (TextView) findViewById(R.id.c_second);
        btn_new = findViewById(R.id.btn_new);
        btn_start = findViewById(R.id.btn_start);
        btn_stop = findViewById(R.id.btn_stop);

        c_title = (TextView) findViewById(R.id.c_title);
        // Puts the buttons, player and mic icon into the ready-to-record state before
        // showVoiceView adjusts the player.
        NewRecord();
        showVoiceView();

        // Initialises uploads with default endpoint and bucket so an upload works even if the
        // config request fails; Conf2 replaces them when the server answers.
        YunUpload.getInstance(context).init("http://oss-cn-shanghai.aliyuncs.com", "yun-dubs");
        Conf();

        // When this is false the method ends here, so neither the upload key nor the view timer is
        // set up.
        if(!user.getFirst()){
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = sdf.format(new Date());
        oss_key = uid + "-" + str + ".wav";
        StartTimeView();
    }

    /**
     * Hides the countdown digit and clock, shows the recording area, and shows the player only if
     * it already holds a voice URL.
     */
    public void showVoiceView(){
        c_second.setText("");
        c_second.setVisibility(View.INVISIBLE);
        c_num.setVisibility(View.GONE);
        record_div.setVisibility(View.VISIBLE);
        if(player.voice_url.equals("")){
            player.setVisibility(View.INVISIBLE);
        }else{
            c_num.setVisibility(View.INVISIBLE);
            player.setVisibility(View.VISIBLE);
        }
        // Called from onCreate before oss_key is built, so this copies the key's value at that
        // moment; the upload success callback copies it again.
        voice_url = oss_key;
    }

    /**
     * Closes the loading popup and offers a retry; choosing it reruns upload with the same key and
     * file.
     */
    public void UploadFail(){
        Pop.close();

        MsgDialog dialog = new MsgDialog(context,"温馨提示","语音保存失败，请点击重试，如果多次保存失败，请检查您的网络是否畅通。","","重试");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String value) {

                if(value.equals("ok")){
                    upload();
                }

            }
        };
        dialog.show();
    }

    /**
     * Runs after stop has saved the file; measures the real WAV length and reveals the player,
     * redo and submit buttons.
     */
    public void RecordFinish() {


        c_second.setText("");
        c_second.setVisibility(View.INVISIBLE);


        if (second2 < 1) {
            MyToast.show(context, "录制时间太短");
            return;
        }


        // A local MediaPlayer only reads the file's duration, for example 7450 ms gives second2 =
        // 7; it shadows the AnswerPlayer field, hence this.player below.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path_wav);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        second2 = player.getDuration() / 1000;
        player.release();
        c_title.setText("录音结束");
        this.player.setVisibility(View.VISIBLE);
        btn_new.setVisibility(View.VISIBLE);
        btn_submit.setVisibility(View.VISIBLE);
    }

    /**
     * The result arrives asynchronously in listener, which either retries via UploadFail or
     * submits via Reply.
     */
    public void upload(){
        Pop.show(context,"loading","正在保存");
        c_num.setText("");
        YunUpload.getInstance(context).upload(oss_key, path_wav, listener);
    }
    /**
     * Any failure is swallowed, leaving version_code at 0 and version_name at "".
     */
    public void getVersion(){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version_code = packageInfo.versionCode;
            version_name = packageInfo.versionName;
        } catch (Exception e) {

        }
    }

    /**
     * lock_reply blocks a second submission until Reply2 clears it; the post runs off the UI
     * thread and its result comes back through handler.
     */
    public void Reply(){

        if(lock_reply){
            return;
        }
        lock_reply = true;
        getVersion();
        Pop.show(context,"loading","正在提交");
        Thread temp = new Thread() {
            public void run() {

                Map<String, String> param = new HashMap<String, String>();
                param.put("uid", uid);
                param.put("dub_id", dub_id);
                param.put("version_code", "" + version_code);
                param.put("voice", voice_url);
                param.put("second", "" + second2);
                // Sends the downsampled volumes as one comma-joined string built by getString.
                param.put("voice_db", getString(ds));
                param.put("app", "yun");

                MyLog.show(param.toString());

                String url = context.getString(R.string.server) + "dub/reply.jsp";
                response = myURL.post(url, param);



                // An "error" result is sent as -1, which handleMessage takes no action on; any
                // other text goes to Reply2 on the UI thread.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(REPLY);
                }
            }
        }; // end Thread
        temp.start();
    }

    boolean lock_reply = false;

    /**
     * Parses code and msg from the reply; if the JSON cannot be read, msg stays "" and the dialog
     * shows an empty message.
     */
    public void Reply2(){

        lock_reply = false;
        Pop.close();


        String code = "", msg = "";

        try {

            JSONObject mJsonObject = new JSONObject(response);

            code = mJsonObject.getString("code");
            msg = mJsonObject.getString("msg");

        } catch (JSONException e) {

        }

        MsgDialog dialog = new MsgDialog(context,"提示",msg,"","确定");
        // Confirming the dialog finishes the activity whichever code the server returned.
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String res) {
                if(res.equals("ok")){
                    finish();
                }
            }
        };
        dialog.show();

    }

    /**
     * Joins the values with commas and no trailing separator, for example [20, 35, 48] gives
     * "20,35,48" and an empty list gives "".
     */
    public String getString(ArrayList<Integer> arr) {
        String result = "";
        for (int i = 0; i < arr.size(); i++) {
            if (i >= 1) {
                result += ",";
            }
            result += String.valueOf(arr.get(i));
        }
        return result;
    }

    /**
     * 录音音量回调
     */
    VoiceRecord.DBListener dbListener = new VoiceRecord.DBListener() {
        @Override

        public void show(int second2,double db_size) {

            Message msg = new Message();
            msg.what = DB;
            msg.obj = db_size;
            DubReplyActivity.this.second2 = second2;
            handler.sendMessage(msg);

        }
    };

    /**
     * Ignored once lock is set by the five-minute stop, until StartRecord clears it.
     */
    public void showDB(String db_size){

        if (lock) {
            return;
        }

        float volum = 0;

        // Text longer than five characters is read as 0, so "45.25" passes but "45.125" becomes 0.
        if(db_size.length()>5){
            db_size = "0";
        }

        //根据音量大小显示对应麦图标颜色
        try{
            volum = Float.parseFloat(db_size);
            // Quiet samples are floored, so a reading of 12 is stored as 20 in dbs.
            int db_int = (int) volum;
            if(db_int<=20){
                db_int = 20;
            }
            dbs.add(db_int);

            // Maps volume to one of 14 icons, for example 50 / 5.714286 = 8.75 gives index 8 and
            // mic_09; readings from about 74.3 up clamp to 13, negatives to 0.
            int color_index = (int) (volum / 5.714286f);
            if (color_index >= 13) color_index = 13;
            if (color_index < 0) color_index = 0;
            String name =  context.getApplicationInfo().packageName;

            int[] img_mic = {
                    R.drawable.mic_01,R.drawable.mic_02,R.drawable.mic_03,R.drawable.mic_04,R.drawable.mic_05,
                    R.drawable.mic_06,R.drawable.mic_07,R.drawable.mic_08,R.drawable.mic_09,R.drawable.mic_10,
                    R.drawable.mic_11,R.drawable.mic_12,R.drawable.mic_13,R.drawable.mic_14
            };

            c_mic.setVisibility(View.INVISIBLE);
            c_mic.setImageResource(img_mic[color_index]);

            // Formats elapsed time as mm:ss, for example 65 seconds gives m = 1, s = 5 and
            // "01:05"; minutes always get one leading zero.
            int m = second2 / 60;
            int s = second2 % 60;

            String m2 = "0" + m;
            String s2 = "0" + s;
            if (s >= 10) {
                s2 = "" + s;
            }

            if (recording) {
                c_second.setVisibility(View.VISIBLE);
                c_second.setText(m2 + ":" + s2);
                c_title.setText("正在录音");
            }

            // At 300 seconds the recording stops itself, and lock drops any callbacks still
            // queued.
            if (second2 >= 5 * 60) {
                lock = true;
                stop();
            }

        }catch(Exception e){
            MyToast.show(context,e.toString());
            MyLog.show("showDB:error:"+e.toString());
        }
    }

    //音量大小处理
    public void DBList(){
        ds.clear();
        int len = dbs.size();

        if(len<=200){
            ds = dbs;
        }else{

            for(int i=0;i<=200;i++){
                int at = (len-1)*i/200;
                int v = dbs.get(at);
                ds.add(v);
            }

        }
    }

    /**
     * 开始录音
     */
    public void StartRecord(){

        recording = true;

        c_num.setVisibility(View.GONE);
        lock = false;
        c_submit.setVisibility(View.GONE);
        record = new VoiceRecord(context);
        record.setPath(path_pcm, path_wav);
        record.setDBListener(dbListener);
        record.start();

        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.VISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);

    }

    /**
     * 重新录音 还原界面状态
     */
    public void NewRecord(){

        dbs = new ArrayList<>();
        ds = new ArrayList<>();

        btn_submit.setVisibility(View.INVISIBLE);
        player.clearData();
        player.stop();
        c_mic.setVisibility(View.GONE);
        c_title.setText("准备录音");
        btn_start.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);
        c_submit.setVisibility(View.GONE);
    }


    /**
     * Converts dp to pixels with rounding, for example 10 dp at density 1.5 gives 15 + 0.5 and so
     * 15.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     *停止录音 还原界面状态
     */
    public void stop(){


        recording = false;


        c_num.setVisibility(View.VISIBLE);
        c_mic.setVisibility(View.GONE);

        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);


        record.stop();

        // second2 here is the last value from the recorder callback, so recordings that reach 3
        // seconds or more are kept.
        if (second2 <= 2) {
            MyToast.show(context, "录音时间太短 请重新录制");
            NewRecord();
            return;
        }

        // The player gets the file path with the duration appended after "?", for example
        // temp.wav?12.
        player.setData(path_wav + "?" + second2);
        DBList();

        RecordFinish();

    }


    /**
     * 准备录音
     */
    public void StartTime(){
        ready_num = 4;
        second2 = 0;
        showNum();
    }

    /**
     * second counts ticks of the view timer; max of 120 ticks ends it after about two minutes.
     */
    int second = 0;
    int max = 2 * 60;
    Timer timer;
    TimerTask task;

    /**
     * StopTime runs first and both objects are recreated, because a java.util.Timer or TimerTask
     * cannot be scheduled again once cancelled.
     */
    public void StartTimeView() {
        second = 0;
        StopTime();
        if (timer == null) {
            timer = new Timer();
        }

        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so it only posts TIME and leaves the work to
                    // showTime on the UI thread.
                    handler.sendEmptyMessage(TIME);
                }
            };
        }

        if (timer != null && task != null) {
            timer.schedule(task, 10, 1000); // 10毫秒后开启 每隔一秒调度一次
        }
    }

    public void StopTime() {
        if (timer != null) {
            timer.cancel(); //将原任务从队列中移除
            timer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * A running countdown stops the view timer; otherwise every fifth tick sends a "view"
     * notification, at most 24 times before tick 120 ends it.
     */
    public void showTime(){

        if (ready_num > 0) {
            StopTime();
        }

        second++;

        if (second > max) {
            StopTime();
        } else {

            if (second % 5 == 0) {
                TalkNotify.getInstance(context).add(uid, talk_id, "view");
            }
        }

    }

    /**
     * Removing the runnable first keeps at most one pending copy of it on handler2.
     */
    public void Run(Runnable runnable, long time) {
        if (handler2 != null) {
            handler2.removeCallbacks(runnable);
        }
        getHandler().postDelayed(runnable, time);
    }

    /**
     * Creates handler2 on first use; callers here run on the UI thread, so it posts to that
     * thread.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    Runnable runnable_show = new Runnable() {
        @Override
        public void run() {
            showNum();
        }
    };

    public void showNumDelay(){
        Run(runnable_show,1000);
    }

    /**
     * Message codes for handler; failures from the worker threads are sent as -1.
     */
    static final int TIME = 1;
    static final int REPLY = 2;
    static final int CONF = 3;
    static final int DB = 4;
    boolean lock = false;
    boolean talking = false;

    TextView c_num,c_second,c_submit;
    //record
    View btn_new,btn_start,btn_stop;

    ImageView c_mic;
    /**
     * Submit uploads then replies, redo asks for confirmation before resetting, and start goes
     * through the permission check first.
     */
    public void onClick(View v) {
        int btn = v.getId();
        switch (btn) {
            case R.id.title_back:
                finish();
                break;
            case R.id.btn_submit://上传

                upload();
                break;

            case R.id.btn_new:

                MsgDialog dialog = new MsgDialog(context,"温馨提示","确定重新录制吗？","取消","确定");
                dialog.listener = new MsgDialog.MsgDialogListener() {
                    @Override
                    public void Select(String value) {
                        if(value.equals("ok")){
                            NewRecord();
                        }
                    }
                };
                dialog.show();

                break;

            case R.id.btn_start:

                Check();

                break;

            case R.id.btn_stop:
                stop();
                break;
        }
    }

    /**
     * With ready_num at 4 the calls show 3, 2 and 1 one second apart, each shrinking from 6.6
     * times size to normal about its centre; the fourth call reaches 0, clears the digit and
     * starts recording.
     */
    public void showNum() {
        Log.e("--", "ready_num:" + ready_num);

        ready_num--;

        if (ready_num > 0) {

            c_num.setVisibility(View.VISIBLE);
            c_num.setText("" + ready_num);
            ScaleAnimation animation = new ScaleAnimation(6.6f, 1f, 6.6f, 1f,
                    1, 0.5f, 1, 0.5f);
            animation.setDuration(300);
            c_num.startAnimation(animation);

        }

        if (ready_num > 0) {
            showNumDelay();
        }
        if (ready_num == 0) {
            c_num.setVisibility(View.VISIBLE);
            c_num.setText("");
            StartRecord();
        }
    }


    public Handler handler2;

    /**
     * Created while the activity is constructed on the UI thread, so every message from the worker
     * threads and the Timer is handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            int index = msg.what;

            switch (index) {
                case -1:
                    break;
                case TIME:
                    showTime();
                    break;
                case REPLY:
                    Reply2();

                    break;
                case CONF:
                    Conf2();
                    break;
                case DB:
                    showDB(msg.obj.toString());
                    break;
            }
        }
    };


    /**
     * Cancels the view timer when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        StopTime();
        super.onStop();
    }


    /**
     * Shown when the permission can no longer be requested in-app; confirming opens this app's
     * system settings page.
     */
    public void Fail(){

        MsgDialog dialog = new MsgDialog(context,"录音权限","录音失败，请手动打开麦克风录音权限","取消","确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String res) {
                if(res.equals("ok")){
                    Uri packageURI = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intent);
                }
            }
        };
        dialog.show();
    }

    public void Ask(){

        MsgDialog dialog = new MsgDialog(context,"录音权限","为确保录音成功，请允许麦克风录音权限","取消","确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String value) {
                if(value.equals("ok")){
                    // requestPermissions returns at once, so the check below sees the state from
                    // before the user answers and shows the explanation float alongside the system
                    // prompt.
                    ActivityCompat.requestPermissions((Activity)context, new String[]{
                            Manifest.permission.RECORD_AUDIO
                    }, 1);
                    //检查录音权限
                    if (ActivityCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        PermitFloat.getInstance(context).show(context,"麦克风权限说明","用于语音通话，录制语音回答，语音提问，录制语音介绍等录音或通讯场景");
                    }
                }
            }
        };
        dialog.show();
    }


    /**
     * The timestamp parameter makes every config URL different, so a cached response is not
     * reused.
     */
    public  void  Conf(){


        Thread temp = new Thread() {
            public void run() {
                long timestamp = System.currentTimeMillis();
                response_conf = myURL.get(context.getString(R.string.server) + "call/conf.jsp?t=" + timestamp);


                if (response_conf.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CONF);
                }

            }
        }; // end Thread

        temp.start();
    }

    /**
     * On a parse error or missing key the toast shows the exception and the upload setup from
     * onCreate stays in place.
     */
    public void Conf2() {
        String endpoint = "";

        try {

            JSONObject mJsonObject = new JSONObject(response_conf);

            endpoint = mJsonObject.getString("endpoint");
            bucket_dub = mJsonObject.getString("bucket_dub");

            YunUpload.getInstance(context).init(endpoint, bucket_dub);

        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }

    }


    public void Check() {

        // Below API 23 permissions are granted at install, so the countdown starts directly.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            //录音相关
            StartTime();
            return;
        } else {

            voice_act = "record";//录音
            //检查录音权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                PermitFloat.getInstance(context).show(context,"麦克风权限说明","用于语音通话，录制语音回答，语音提问，录制语音介绍等录音或通讯场景");
                ActivityCompat.requestPermissions((Activity)context, new String[]{
                        Manifest.permission.RECORD_AUDIO
                }, 1);
                //录音权限未授权
            } else {

                //录音相关
                StartTime();
                //录音权限已授权

            }

        }
    }

    /**
     * 请求权限回调函数
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is used by both Check and Ask, so both land here.
        if (requestCode == 1) {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (voice_act.equals("record")) {
                    //录音相关
                    StartTime();
                }

            } else {

                // After a denial, false usually means the user chose not to be asked again, so
                // Fail points to settings; true leads to Ask for another try.
                boolean result = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0]);
                if(!result){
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
     * Removing the countdown runnable keeps showNum from running after destruction, and an active
     * recording is stopped so the recorder is not left running.
     */
    @Override
    protected void onDestroy() {

        if(handler2!=null){
            handler2.removeCallbacks(runnable_show);
        }

        if(recording){
            stop();
        }
        super.onDestroy();
    }

    final static int CHECK_VOICE = 5;
    String version_name = "";
    String response_conf;
    Runnable runnable_show_record = new Runnable() {
        @Override
        public void run() {
            record_div.setVisibility(View.VISIBLE);

        }
    };

    /**
     * On failure the user can retry the upload; on success the reply is submitted with oss_key as
     * the voice value.
     */
    YunUpload.Listener listener = new YunUpload.Listener() {

        @Override
        public void fail() {
            UploadFail();

        }

        @Override
        public void success(String key) {
            Pop.close();
            voice_url = oss_key;
            Reply(); //上传成功 提交回答

        }
    };
}
