/*
 * Records a spoken answer to a question, uploads the WAV file, has the server check and transcribe
 * it, then posts the answer and opens the result screen. Pressing start runs Check (microphone
 * permission), then StartTime and showNum count down once a second before StartRecord begins
 * recording. Recorder callbacks feed showDB through the main-thread handler. stop() calls DBList
 * and upload; the upload listener calls check_voice, and its CHECK_VOICE message fills the text
 * through check_voice2. submit then calls SendAnswer, whose SEND_ANSWER message reaches
 * SendAnswer2. Worker threads only store replies in response, response2 or response_conf and post
 * a code, so parsing and view changes happen in handleMessage on the main thread.
 */
package com.jalvinor.qingsu;

import static android.Manifest.permission.RECORD_AUDIO;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.baidu.recognize.RecognizeBaidu;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dialog.AnswerDialog;
import com.dialog.MsgDialog;
import com.ralvatia.Recognize;
import com.ralvatia.Recognize2;
import com.ralvatia.SoftKeyBoardListener;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;
import com.my.Pop;
import com.my.TalkMenu;
import com.telrovik.SpeakView;
import com.telrovik.VoiceRecord;
import com.belvelor.AnswerPlayer;
import com.belvelor.SpeakBaidu;
import com.belvelor.SpeakIfly;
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

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.PermitFloat;
import tools.User;
import tools.myURL;

public class AnswerActivity extends MyActivity {
    Context context;
    User user;
    EditText c_content;
    TextView c_view, btn_view;
    MyEditText c_title;
    TextView word_num;
    String uid = "", uid2 = "", mynick = "", myhead = "";
    /**
     * Upload key for the recording, built in onCreate as uid, a dash, a 14-digit timestamp and
     * ".wav". It is copied into voice_url when the upload succeeds and when the voice view is
     * shown.
     */
    public String oss_key;
    File soundFile;
    String
            sid = "";
    String
            talk_id;
    public Handler handler2;
    /**
     * Countdown counter for showNum. It stays negative until StartTime sets it to 4, so showTime
     * does not stop the view timer before a countdown has begun.
     */
    int ready_num = -10;
    /**
     * Length of the current recording in seconds. The recorder callback sets it; upload replaces
     * it with the WAV file's measured duration, and SendAnswer sends it as "second".
     */
    int second2 = 0;
    /**
     * Raw reply of the voice check or the answer post. It is written on a worker thread and read
     * by check_voice2 or SendAnswer2 only after the handler message arrives.
     */
    String
            response = "";
    /**
     * Raw reply of ConfAnswer, parsed by ConfAnswer2.
     */
    String
            response2 = "";
    String voice_url = "";
    ImageView
            c_img, c_mic;
    TextView
            c_num,

            c_second,
            c_remark,
            c_submit;
    TalkMenu btn_submit;
    View btn_start, btn_stop,
            btn_speak_baidu, btn_speak_ifly, c_img_del,
            img_div, btn_img,
            btn_new,
            text_div;
    View record_div, mic_div, c_mode;
    Timer timer;
    TimerTask task;
    String img_url = "";
    TextView
            title;
    String
            answer_way;
    String content;

    boolean recording = false;
    RecognizeBaidu recognizeBaidu;
    Recognize2 recognize2;
    Recognize recognize;
    VoiceRecord record;
    String path_wav, path_pcm;
    String type = "";

    String voice_act = "input";
    /**
     * Text length at which check_voice2 shows the c_mode toggle. It is 20 until ConfAnswer2
     * replaces it with the server value.
     */
    int mode_word_num = 20;
    /**
     * Controls c_content in setContent: "yes" makes it editable, "no" makes it visible but
     * disabled, and "hide" makes it invisible. Any other value leaves the field unchanged.
     * ConfAnswer2 sets it from the server.
     */
    String edit = "yes";

    /**
     * Loudness samples collected by showDB during one recording, each clamped to at least 20.
     */
    ArrayList<Integer> dbs = new ArrayList<>();
    /**
     * Samples sent as voice_db. DBList fills it from dbs, with at most 201 entries.
     */
    ArrayList<Integer> ds = new ArrayList<>();
    SpeakBaidu speak_baidu;
    SpeakIfly speak_ifly;
    SpeakView speakView;
    String response_conf;
    int version_code = 0;

    RadioButton radio1;
    RadioButton radio2;
    RadioGroup radioGroup;
    AnswerPlayer player;
    /**
     * Handler message codes. Each worker thread posts one of these, or -1 on a network error.
     */
    static final int TIME = 1;
    static final int SEND_ANSWER = 2;
    static final int CONF = 3;
    static final int DB = 4;
    static final int CHECK_VOICE = 5;
    static final int CONF_ANSWER = 6;

    /**
     * Shows the recording panel again after the keyboard hides in voice mode; see initKey.
     */
    Runnable runnable_show_record = new Runnable() {
        @Override
        public void run() {
            record_div.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Upload callbacks. On success the key argument is ignored: voice_url takes oss_key, which is
     * the key passed to upload, and the server check starts.
     */
    YunUpload.Listener listener = new YunUpload.Listener() {
        @Override
        public void fail() {
            UploadFail();
        }

        @Override
        public void success(String key) {
            voice_url = oss_key;
            check_voice();
        }
    };

    /**
     * Timeout for the voice check, posted 6 seconds after check_voice starts. If no check result
     * has been stored by then, the retry dialog appears. If the result arrived in time, this
     * runnable does nothing.
     */
    Runnable runnable_check = new Runnable() {
        @Override
        public void run() {
            if (check_res.equals("wait")) {
                UploadFail();
            }
        }
    };
    /**
     * Check state: "wait" before a result, "ok" when the server accepted the voice, otherwise the
     * server's message. NewRecord resets it to "wait".
     */
    String check_res = "wait";
    String task_id = "";
    String answer_id = "";

    String version_name = "";
    /**
     * Guards SendAnswer against a second submit while one is in flight. Every early return, a
     * failed reply and the -1 message clear it.
     */
    boolean lock_answer = false;

    /**
     * Called by the recorder, possibly off the main thread. It stores the elapsed seconds and
     * forwards the level as a DB message, so showDB can update views on the main thread.
     */
    VoiceRecord.DBListener dbListener = new VoiceRecord.DBListener() {
        @Override
        public void show(int second, double db) {
            Message msg = new Message();
            msg.what = DB;
            msg.obj = db;
            second2 = second;
            handler.sendMessage(msg);
        }
    };

    /**
     * Set once the 300-second limit stops the recording, so DB messages still queued are ignored.
     * StartRecord clears it.
     */
    boolean lock = false;
    /**
     * Makes showDB send the "answering" notice once per 10-second mark, not once for every level
     * update within that second.
     */
    boolean talking = false;

    /**
     * Ticks of the one-second view timer, and the tick limit after which showTime stops it.
     */
    int second = 0;
    int max = 120;


    Runnable runnable_show = new Runnable() {
        @Override
        public void run() {
            showNum();
        }
    };

    /**
     * Keeps the screen on and shows over the lock screen, reads the launch values, picks text or
     * voice mode, and starts the config requests. When user.getFirst() returns false, setup stops
     * early: the speech inputs, oss_key and the view timer are left unset.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        context = this;
        setContentView(R.layout.answer);

        user = new User(context);

        dbs = new ArrayList<>();
        ds = new ArrayList<>();

        c_submit = findViewById(R.id.c_submit);
        c_mic = findViewById(R.id.c_mic);
        c_remark = findViewById(R.id.c_remark);
        word_num = findViewById(R.id.word_num);
        mic_div = findViewById(R.id.mic_div);
        c_content = findViewById(R.id.c_content);
        c_content.addTextChangedListener(new EditChangedListener());

        record_div = findViewById(R.id.record_div);
        text_div = findViewById(R.id.text_div);

        c_img_del = findViewById(R.id.c_img_del);

        c_view = findViewById(R.id.c_view);
        c_view.setMovementMethod(ScrollingMovementMethod.getInstance());
        btn_view = findViewById(R.id.btn_view);

        if (user.Request("content") != null) {
            c_view.setText(user.Request("content"));
        }

        c_mode = findViewById(R.id.c_mode);
        c_img = findViewById(R.id.c_img);
        img_div = findViewById(R.id.img_div);
        btn_submit = findViewById(R.id.btn_submit);
        btn_img = findViewById(R.id.btn_img);
        title = findViewById(R.id.title);

        uid = user.getUID();
        sid = user.getSID();
        talk_id = user.Request("talk_id");

        mynick = user.Request("mynick");
        myhead = user.Request("myhead");

        String dir = context.getCacheDir().getAbsolutePath() + "/";

        path_wav = dir + "temp.wav";
        path_pcm = dir + "temp.pcm";

        recognizeBaidu = new RecognizeBaidu(context, path_pcm);

        player = findViewById(R.id.voice);

        c_num = findViewById(R.id.c_num);
        c_second = findViewById(R.id.c_second);
        btn_new = findViewById(R.id.btn_new);
        btn_start = findViewById(R.id.btn_start);
        btn_stop = findViewById(R.id.btn_stop);

        c_title = findViewById(R.id.c_title);

        // NewRecord touches c_mode, btn_submit, player and other views, so it must stay after all
        // the findViewById lookups above.
        NewRecord();

        radio1 = findViewById(R.id.radio1);
        radio2 = findViewById(R.id.radio2);

        answer_way = user.Request("answer_way");
        if (answer_way == null) {
            answer_way = "all";
        }

        type = user.Request("type");

        if (type == null) {
            type = "text";
        }

        // Uses the runtime class name, so a class extending this one gets different behaviour here
        // and in several methods below. For this class itself, voice mode is forced.
        String name = context.getClass().getSimpleName();
        if (name.equals("AnswerActivity")) {
            answer_way = "voice";
        }

        // Voice-only mode hides both radio buttons, so the user cannot switch to typed answers.
        if (answer_way.equals("voice")) {
            type = "voice";
            radio1.setVisibility(View.GONE);
            radio2.setVisibility(View.GONE);
            title.setText("语音回答");
            title.setVisibility(View.VISIBLE);
            c_submit.setVisibility(View.GONE);
        }

        if (type.equals("voice")) {
            showVoiceView();
            radio2.setChecked(true);
        } else {
            showTextView();
            radio1.setChecked(true);
        }

        initRadio();

        //软键盘弹出漏出下面录音部分
        initKey();

        // Default uploader target. Conf2 may later re-initialise it with the endpoint and bucket
        // from the server.
        YunUpload yunup = YunUpload.getInstance(context);
        yunup.init("http://oss-cn-shanghai.aliyuncs.com", "yun-answer");

        Conf();
        ConfAnswer();

        boolean has = user.getFirst();

        if (!has) return;

        btn_speak_baidu = findViewById(R.id.btn_speak_baidu);
        btn_speak_ifly = findViewById(R.id.btn_speak_ifly);

        speak_baidu = findViewById(R.id.speak_baidu);
        speak_baidu.init(btn_speak_baidu, c_content);

        speak_ifly = findViewById(R.id.speak_ifly);
        speak_ifly.init(btn_speak_ifly, c_content);

        // Example: uid "15" gives a key such as "15-" followed by the 14 timestamp digits and
        // ".wav". Each new screen therefore uploads to a new key.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        String key = f.format(new Date());
        oss_key = uid + "-" + key + ".wav";

        // The answer-rules dialog shows until the stored answer_note value equals "true".
        if (context.getClass().getSimpleName().equals("AnswerActivity")) {
            String note = user.getCookie2("answer_note");
            if (!note.equals("true")) {
                first();
            }
            c_remark.setVisibility(View.VISIBLE);
        } else {
            c_remark.setVisibility(View.GONE);
        }

        StartTimeView();
    }

    /**
     * Shows the answer-rules dialog, which can't be dismissed with back or an outside touch.
     * "cancel" closes the screen. Any other action is stored as answer_note, which onCreate
     * compares against "true".
     */
    public void first() {
        String url = context.getString(R.string.server) + "doc/answer.jsp";

        AnswerDialog ask = new AnswerDialog(context, "回答须知", url, "不同意", "同意");

        ask.listener = new AnswerDialog.AnswerDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("cancel")) {
                    finish();
                    return;
                }

                user.setCookie("answer_note", action);
            }
        };

        ask.setBackAble(false);
        ask.setTouch(false);
        ask.show();

    }

    /**
     * Only the hide event is handled. In voice mode the recording panel is shown again 100 ms
     * later through Run.
     */
    public void initKey() {
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                if (type.equals("voice")) {
                    Run(runnable_show_record, 100);
                }
            }

            @Override
            public void keyBoardChange() {
            }
        });
    }

    /**
     * Switches to typed-answer mode, but refuses while recording. It clears voice_url, so an
     * answer sent from this mode carries no voice key.
     */
    public void showTextView() {
        if (recording == true) {
            MyToast.show(context, "正在录音");
            return;
        }
        if (context.getClass().getSimpleName().equals("AskActivity")) {
            c_title.setVisibility(View.VISIBLE);
        }
        c_submit.setVisibility(View.VISIBLE);
        word_num.setVisibility(View.VISIBLE);
        record_div.setVisibility(View.GONE);
        text_div.setVisibility(View.VISIBLE);
        setContent();
        c_num.setVisibility(View.INVISIBLE);
        c_remark.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);
        voice_url = "";
    }

    /**
     * Switches to voice mode. With no recording loaded in the player it shows the prompt (unless
     * recording); otherwise it shows the transcript and the player. Either way voice_url points
     * back at oss_key.
     */
    public void showVoiceView() {
        if (c_title.getText().toString().equals("")) {
            c_title.setVisibility(View.GONE);
        }

        word_num.setVisibility(View.INVISIBLE);
        record_div.setVisibility(View.VISIBLE);
        text_div.setVisibility(View.GONE);

        if (player.voice_url.equals("")) {
            c_content.setVisibility(View.INVISIBLE);
            if (recording == false) {
                c_num.setVisibility(View.VISIBLE);
                c_remark.setVisibility(View.VISIBLE);
            }
            player.setVisibility(View.INVISIBLE);
        } else {
            setContent();
            c_num.setVisibility(View.INVISIBLE);
            c_remark.setVisibility(View.INVISIBLE);
            player.setVisibility(View.VISIBLE);
        }

        voice_url = oss_key;
    }

    /**
     * Mode is read from the checked button's content description ("text" or "voice"). Choosing
     * text while recording re-checks radio2, which triggers this listener again with "voice", so
     * type stays voice.
     */
    public void initRadio() {
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = radioGroup.getCheckedRadioButtonId();
                RadioButton button = findViewById(id);
                String action = (String) button.getContentDescription();

                if (action.equals("text")) {
                    if (recording) {
                        MyToast.show(context, "正在录音");
                        radio2.setChecked(true);
                    } else {
                        showTextView();
                        type = action;
                    }
                }

                if (action.equals("voice")) {
                    KeyClose();
                    showVoiceView();
                    type = action;
                }
            }
        });
    }

    /**
     * Closes the loading popup and offers a retry. "ok" calls upload again with the same key and
     * file.
     */
    public void UploadFail() {
        Pop.close();
        MsgDialog msg = new MsgDialog(context, "温馨提示", "语音保存失败，请点击重试，如果多次保存失败，请检查您的网络是否畅通。", "", "重试");
        msg.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")) {
                    upload();
                }
            }
        };
        msg.show();
    }

    /**
     * Measures the real WAV duration before uploading. Example: a 4,500 ms file sets second2 to 4.
     * Upload completion is reported through listener.
     */
    public void upload() {
        if (second2 < 1) {
            MyToast.show(context, "录制时间太短");
            return;
        }

        MediaPlayer m = new MediaPlayer();

        try {
            m.setDataSource(path_wav);
            m.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        second2 = m.getDuration() / 1000;
        m.release();

        Pop.show(context, "loading", "正在保存");
        c_num.setText("");
        new File(path_wav);

        YunUpload yunup = YunUpload.getInstance(context);
        yunup.upload(oss_key, path_wav, listener);
    }

    public void show(String s) {
        c_num.setText(s);
    }

    /**
     * Starts the 6-second timeout, then asks the server on a worker thread to check voice_url. A
     * reply of "error" posts -1, which closes the popup but leaves check_res at "wait", so the
     * timeout then shows the retry dialog.
     */
    public void check_voice() {
        Run(runnable_check, 6000);

        Pop.show(context, "loading", "正在检测");
        c_content.setText("");

        new Thread() {
            @Override
            public void run() {
                String url = getString(R.string.server) + "oss/check.voice.jsp?voice=" + voice_url + "&type=answer";
                response = myURL.get(url);
                MyLog.show("res:" + url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CHECK_VOICE);
                }
            }
        }.start();
    }

    /**
     * Parses code, msg, content and task_id from the check reply and shows the transcript in
     * c_content. If any field is missing, the JSON exception skips the rest of the block:
     * check_res keeps its value and the transcript isn't shown.
     */
    public void check_voice2() {
        Pop.close();

        try {
            JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            String msg = json.getString("msg");
            String content = json.getString("content");
            task_id = json.getString("task_id");

            setContent();
            c_content.setText(content);
            c_num.setVisibility(View.INVISIBLE);
            c_remark.setVisibility(View.INVISIBLE);
            c_content.setSelection(c_content.length());
            player.setVisibility(View.VISIBLE);

            btn_new.setVisibility(View.VISIBLE);

            btn_submit.setVisibility(View.VISIBLE);

            if (code.equals("ok")) {
                check_res = "ok";
            } else {
                check_res = msg;
                Alert.show(context, msg);
            }
        } catch (JSONException e) {
            MyLog.show("res:" + e.toString());
        }

        c_view.setVisibility(View.GONE);
        btn_view.setText("预览问题");

        // Example: with mode_word_num 20, a 25-character transcript shows the c_mode toggle, but a
        // 12-character one does not.
        int count = c_content.getText().length();
        if (count >= mode_word_num) {
            c_mode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills version_code and version_name for SendAnswer. On any exception they keep their earlier
     * values, 0 and "" the first time.
     */
    public void getVersion() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version_code = info.versionCode;
            version_name = info.versionName;
        } catch (Exception e) {

        }
    }

    /**
     * Validates and posts the answer on a worker thread. The reply arrives as SEND_ANSWER or -1.
     */
    public void SendAnswer() {
        if (lock_answer) return;
        lock_answer = true;

        getVersion();

        // Only the "ok" check state passes. Any other value releases the lock and is shown as an
        // alert.
        if (check_res.equals("ok") == false) {
            lock_answer = false;
            Alert.show(context, check_res);
            return;
        }

        if (check_res.equals("wait")) {
            lock_answer = false;
            MyToast.show(context, "check_res:" + check_res + "还没检测");
            return;
        }

        content = c_content.getText().toString();

        if (content.equals("")) {
            lock_answer = false;
            MyToast.show(context, "回答内容不能空");
            return;
        }

        // An attached image is appended as a marker. Example: "hello" with img_url "a.jpg" becomes
        // "hello[img:a.jpg]".
        if (img_url.equals("") == false) {
            content = content + "[img:" + img_url + "]";

        }

        Pop.show(context, "loading", "正在回复");
        new Thread() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("sid", sid);
                map.put("talk_id", talk_id);
                map.put("task_id", task_id);
                map.put("version_code", version_code + "");
                map.put("voice", voice_url);
                MyLog.show(voice_url);
                map.put("second", second2 + "");
                map.put("content", content);
                // The c_mode content description ("public" or "private", toggled by ModeClick) is
                // sent as the answer mode.
                map.put("mode", c_mode.getContentDescription().toString());

                String voice_db = getString(ds);
                map.put("voice_db", voice_db);
                MyLog.show("voice_db:" + voice_db);

                String url = context.getString(R.string.server) + "talk/answer.add.jsp";

                response = myURL.post(url, map);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SEND_ANSWER);
                }
            }
        }.start();
    }

    /**
     * Joins the list with commas. For example, [20, 35, 41] gives "20,35,41", and an empty list
     * gives "".
     */
    public String getString(ArrayList<Integer> list) {
        String res = "";
        for (int i = 0; i < list.size(); i++) {
            if (i >= 1) {
                res += ",";
            }
            res += String.valueOf(list.get(i));
        }
        return res;
    }

    /**
     * The post counts as a success only when the reply contains "time". Otherwise the reply text
     * is shown and the lock is released. On success the saved title and content are cleared. The
     * result screen opens even if answer_id can't be parsed, in which case it gets "".
     */
    public void SendAnswer2() {
        Log.e("--", "res:" + response);

        Load.close();

        int i = response.indexOf("time");
        if (i == -1) {
            lock_answer = false;
            Pop.close();
            Alert.show(context, response);
            return;
        }

        user.setCookie("title", null);
        user.setCookie("content", null);

        Pop.close();

        String answer_id = "";
        try {

            // 获得json
            JSONObject json = new JSONObject(response);
            json.getString("talk_id");
            answer_id = json.getString("answer_id");
            uid2 = json.getString("uid2");
        } catch (JSONException e) {

        }

        if (uid.equals(uid2)) {
        }

        Intent intent = new Intent(context, AnswerResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("answer_id", answer_id);
        intent.putExtras(bundle);
        context.startActivity(intent);

        this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        finish();
    }

    /**
     * Turns one level reading into a mic image and the elapsed-time label. It also sends periodic
     * "answering" notices and stops recording at 300 seconds.
     */
    public void showDB(String str) {
        if (lock) return;

        // Readings whose text is longer than five characters count as 0. For example, "45.23" is
        // kept but "45.234" becomes 0.
        if (str.length() > 5) {
            str = "0";
        }

        try {
            float d = Float.parseFloat(str);
            int db = (int) d;
            db = db <= 20 ? 20 : db;

            dbs.add(db);

            // The image index comes from the raw level, clamped to 0 to 13 to fit the 14 images.
            // Example: 45 / 5.714286 is about 7.9, so index 7 shows mic_08, and a level of 90
            // gives 15, clamped to 13.
            int k = (int) (d / 5.714286f);

            k = k >= 13 ? 13 : k;
            k = k < 0 ? 0 : k;

            String name = context.getApplicationInfo().packageName;
            int[] arr = new int[]{
                    R.drawable.mic_01, R.drawable.mic_02, R.drawable.mic_03, R.drawable.mic_04, R.drawable.mic_05, R.drawable.mic_06, R.drawable.mic_07,
                    R.drawable.mic_08, R.drawable.mic_09, R.drawable.mic_10, R.drawable.mic_11, R.drawable.mic_12, R.drawable.mic_13, R.drawable.mic_14
            };

            c_mic.setVisibility(View.VISIBLE);
            c_mic.setImageResource(arr[k]);

            // Minutes always get a leading "0"; seconds are padded only below 10. Example: 65
            // seconds shows "01:05".
            int m = second2 / 60;
            int s = second2 % 60;

            String str_m = "0" + m;
            String str_s = "0" + s;

            str_s = s < 10 ? str_s : "" + s;

            c_second.setText("正在录音 " + str_m + ":" + str_s);

            if (second2 % 10 == 0 && talking == false) {
                talking = true;
                TalkNotify.getInstance(context).add("talk_id=" + talk_id + "&uid=" + uid + "&state=answering");
            }

            if (second2 % 10 != 0) {
                talking = false;
            }

            if (second2 >= 300) {
                lock = true;
                stop();
            }

        } catch (Exception e) {

            MyToast.show(context, e.toString());
            MyLog.show("showDB:error:" + e.toString());
        }
    }

    /**
     * Reduces dbs to at most 201 samples. Up to 200 entries, ds becomes the same list object.
     * Otherwise the samples are taken at index (size - 1) * i / 200. Example: 401 samples give
     * indices 0, 2, 4, … 400.
     */
    public void DBList() {
        int j = 0;
        ds.clear();

        int size = dbs.size();
        if (size <= 200) {
            ds = dbs;
        } else {
            for (int i = 0; i <= 200; i++) {
                j = (size - 1) * i / 200;
                int db = dbs.get(j);
                ds.add(db);
            }
        }
    }

    /**
     * Starts a new VoiceRecord writing both the PCM and WAV paths, and cancels any running
     * recognizer first. Level updates arrive through dbListener.
     */
    public void StartRecord() {
        TalkNotify.getInstance(context).add("talk_id=" + talk_id + "&uid=" + uid + "&state=answering");

        recording = true;
        c_num.setVisibility(View.GONE);
        c_remark.setVisibility(View.GONE);
        mic_div.setVisibility(View.VISIBLE);

        lock = false;

        c_submit.setVisibility(View.GONE);

        RecognizeCancel();

        record = new VoiceRecord(context);
        record.setPath(path_pcm, path_wav);
        record.setDBListener(dbListener);

        record.start();

        c_content.setVisibility(View.INVISIBLE);
        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.VISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);
    }

    public void setContent() {
        if (edit.equals("yes")) {
            c_content.setVisibility(View.VISIBLE);
            c_content.setEnabled(true);
        }
        if (edit.equals("no")) {
            c_content.setVisibility(View.VISIBLE);
            c_content.setEnabled(false);
        }
        if (edit.equals("hide")) {
            c_content.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when no recognizer exists.
     */
    public void RecognizeCancel() {
        if (recognize != null) {
            recognize.cancel();
        }
    }

    /**
     * Resets the screen for a fresh recording: it clears the samples, cancels a pending check
     * timeout, sets check_res back to "wait", and restores the start button and prompt.
     */
    public void NewRecord() {
        dbs = new ArrayList<>();
        ds = new ArrayList<>();

        if (handler2 != null) {
            handler2.removeCallbacks(runnable_check);
        }

        check_res = "wait";

        c_mode.setVisibility(View.INVISIBLE);
        c_title.setText("");
        c_title.setVisibility(View.GONE);

        KeyClose();
        RecognizeCancel();

        word_num.setVisibility(View.INVISIBLE);
        word_num.setText("");

        btn_submit.setVisibility(View.INVISIBLE);

        player.clearData();
        player.stop();

        c_num.setVisibility(View.VISIBLE);
        c_remark.setVisibility(View.VISIBLE);
        mic_div.setVisibility(View.GONE);

        c_content.setVisibility(View.INVISIBLE);

        c_num.setText("准备录音");
        btn_start.setVisibility(View.VISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);

        c_submit.setVisibility(View.GONE);
    }

    /**
     * Example: at density 2.0, 10 dp gives 10 * 2.0 + 0.5 = 20.5, which truncates to 20 px.
     */
    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;

        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Ends the recording. It needs StartRecord to have run, because it calls record.stop().
     */
    public void stop() {
        recording = false;
        c_num.setVisibility(View.VISIBLE);
        c_remark.setVisibility(View.INVISIBLE);
        mic_div.setVisibility(View.GONE);
        btn_start.setVisibility(View.INVISIBLE);
        btn_stop.setVisibility(View.INVISIBLE);
        btn_new.setVisibility(View.INVISIBLE);
        player.setVisibility(View.INVISIBLE);

        record.stop();

        // Recordings of 2 seconds or less are discarded and the screen is reset.
        if (second2 <= 2) {
            MyToast.show(context, "录音时间太短 请重新录制");
            NewRecord();
        } else {
            // The player gets the WAV path with the length attached after "?". Example: 5 seconds
            // gives ".../temp.wav?5".
            player.setData(path_wav + "?" + second2);
            if (context.getClass().getSimpleName().equals("AnswerActivity")) {
                DBList();
                upload();
            }

            if (context.getClass().getSimpleName().equals("VoiceAddActivity")) {
                c_num.setText("");
                btn_new.setVisibility(View.VISIBLE);
                btn_submit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Begins a countdown. showNum decrements ready_num first, so it shows 3, 2 and 1 a second
     * apart, and recording starts when it reaches 0.
     */
    public void StartTime() {
        ready_num = 4;
        second2 = 0;
        word_num.setVisibility(View.INVISIBLE);
        showNum();
    }

    /**
     * Restarts the one-second view timer with a new Timer and TimerTask. StopTime cancels and
     * nulls both, and a cancelled Timer can't be scheduled again. Each tick posts TIME so showTime
     * runs on the main thread.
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
                    handler.sendEmptyMessage(TIME);
                }
            };
        }

        if (timer != null && task != null) {
            timer.schedule(task, 10, 1000);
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
     * Stops the view timer once a countdown has begun. Up to max (120) ticks, every fifth tick
     * sends a "view" notice, so at most 24 are sent; after that the timer stops.
     */
    public void showTime() {
        if (ready_num > 0) {
            StopTime();
        }

        second = second + 1;

        if (second <= max) {
            if (second % 5 == 0) {
                TalkNotify.getInstance(context).add(uid, talk_id, "view");
            }
        } else {
            StopTime();
        }
    }


    /**
     * Background requests post -1 on a network error. It closes the loading popup and lets the
     * answer be sent again.
     */
    Handler handler = new Handler() {
        // Dispatches each code to the method that parses the stored reply or updates the views.
        // Unknown codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    showTime();
                    break;

                case SEND_ANSWER:
                    SendAnswer2();
                    break;

                case CONF:
                    Conf2();
                    break;

                case DB:
                    showDB(msg.obj.toString());
                    break;

                case CHECK_VOICE:
                    check_voice2();
                    break;

                case CONF_ANSWER:
                    ConfAnswer2();
                    break;

                case -1:
                    Pop.close();
                    lock_answer = false;
                    break;
            }
        }
    };

    /**
     * Removes a pending copy of the same runnable before posting, so repeated calls restart the
     * delay instead of queueing duplicates.
     */
    public void Run(Runnable r, long intent) {
        if (handler2 != null) {
            handler2.removeCallbacks(r);
        }

        getHandler().postDelayed(r, intent);
    }

    /**
     * Creates handler2 on first use, bound to the calling thread's looper. All callers in this
     * class run on the main thread.
     */
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    public void showNumDelay() {
        Run(runnable_show, 1000);
    }

    /**
     * One countdown step, repeated through showNumDelay. While ready_num is positive, the number
     * pops in from 3.6 times its size over 300 ms. At 0 recording starts. Negative values do
     * nothing.
     */
    public void showNum() {

        Log.e("--", "ready_num:" + ready_num);
        ready_num = ready_num - 1;

        if (ready_num > 0) {
            c_num.setVisibility(View.VISIBLE);
            c_remark.setVisibility(View.INVISIBLE);
            c_num.setText(ready_num + "");

            ScaleAnimation anim = new ScaleAnimation(3.6f, 1.0f, 3.6f,
                    1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setDuration(300);
            c_num.startAnimation(anim);
        }

        if (ready_num > 0) {
            showNumDelay();
        }

        if (ready_num == 0) {
            c_num.setVisibility(View.VISIBLE);
            c_remark.setVisibility(View.INVISIBLE);
            c_num.setText("正在录音");
            StartRecord();
        }

    }

    /**
     * Toggles the answer mode between "public" and "private" and swaps the check icon. Any value
     * other than "public" becomes "public".
     */
    public void ModeClick() {
        ImageView icon = findViewById(R.id.c_mode_icon);

        String action = c_mode.getContentDescription().toString();

        if (action.equals("public")) {
            c_mode.setContentDescription("private");
            icon.setImageResource(R.drawable.msg_check_true);
        } else {
            c_mode.setContentDescription("public");
            icon.setImageResource(R.drawable.msg_check_false);
        }

    }

    /**
     * Directs speech input into the focused field. On API 23 and above it first requests the
     * microphone with voice_act "input", so a grant starts speak_baidu in
     * onRequestPermissionsResult.
     */
    public void SpeakBaidu() {
        View view = getWindow().getDecorView().findFocus();
        if (view != null) {
            speak_baidu.setEditText((EditText) view);
        }

        if (Build.VERSION.SDK_INT < 23) {
            speak_baidu.start();
        } else {
            voice_act = "input";
            ActivityCompat.requestPermissions((Activity) context, new String[]{RECORD_AUDIO}, 1);
        }
    }

    /**
     * Dispatches clicks for the views wired to this handler.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;

            case R.id.btn_submit:
                submit();
                break;


            case R.id.c_mode:
                ModeClick();
                break;
            case R.id.btn_speak_baidu:
                SpeakBaidu();
                break;

            case R.id.btn_speak_ifly:
                speak_ifly.start();
                break;

            case R.id.btn_start:
                Check();
                break;

            case R.id.btn_stop:
                stop();
                break;

            case R.id.btn_new:
                // With fewer than 10 non-blank characters the reset happens at once. Longer text
                // needs confirmation first.
                if (c_content.getText().toString().trim().length() < 10) {
                    NewRecord();
                    return;
                }
                MsgDialog msg = new MsgDialog(context, "温馨提示", "确定重新录制吗？", "取消", "确定");
                msg.listener = new MsgDialog.MsgDialogListener() {
                    @Override
                    public void Select(String action) {
                        if (action.equals("ok")) {
                            NewRecord();
                        }

                    }
                };
                msg.show();
                break;

            case R.id.img_div:
            case R.id.btn_img:
                // Opens the image picker with request code 100. onActivityResult expects result
                // code 101 with a "pic" key.
                Intent intent = new Intent(context, PhotosActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", "talk");
                bundle.putString("act", "cut");
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;

            case R.id.c_remark:
                first();
                break;

            case R.id.c_img_del:
                btn_img.setVisibility(View.VISIBLE);
                img_div.setVisibility(View.INVISIBLE);
                img_url = "";
                break;

            case R.id.btn_view:
                if (c_view.getVisibility() == View.VISIBLE) {
                    c_view.setVisibility(View.GONE);
                    btn_view.setText("预览问题");
                } else {
                    c_view.setVisibility(View.VISIBLE);
                    btn_view.setText("关闭预览");
                }

                break;
        }
    }

    /**
     * Only this exact class sends answers. Classes extending it do nothing here.
     */
    public void submit() {
        String name = context.getClass().getSimpleName();
        if (name.equals("AnswerActivity")) {
            SendAnswer();
        }
    }

    /**
     * Stops the view timer so it doesn't keep posting TIME while the screen is hidden.
     */
    @Override
    protected void onStop() {

        StopTime();

        super.onStop();
    }

    /**
     * Used when the permission was denied and the system will no longer show the rationale. It
     * closes the explanation float and offers the app's system settings page.
     */
    public void Fail() {
        PermitFloat p = PermitFloat.getInstance(context);
        p.close();

        MsgDialog msg = new MsgDialog(context, "录音权限", "录音失败，请手动打开麦克风录音权限", "取消", "确定");
        msg.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")) {
                    Uri packageURI = Uri.parse("package:" + context.getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intent);
                }

            }
        };
        msg.show();
    }

    /**
     * Used when the permission was denied but may be asked again. "ok" repeats the request with
     * code 1.
     */
    public void Ask() {
        MsgDialog msg = new MsgDialog(context, "录音权限", "为确保录音成功，请允许麦克风录音权限", "取消", "确定");
        msg.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{RECORD_AUDIO}, 1);
                }
            }
        };
        msg.show();
    }

    /**
     * Stores the picked image key and shows it. Glide skips both caches, so a replaced image with
     * the same key reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == 101) {
                if (data == null) return;
                Bundle extra = data.getExtras();
                String key = extra.getString("pic");

                img_div.setVisibility(View.VISIBLE);
                btn_img.setVisibility(View.INVISIBLE);
                img_url = key;

                Glide.with(context).load(getString(R.string.img) + key).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(c_img);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    public void KeyClose() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(c_content.getWindowToken(), 0);
    }

    /**
     * Fetches the upload config on a worker thread. The timestamp makes each request URL
     * different, and the reply arrives as CONF or -1.
     */
    public void Conf() {

        new Thread() {
            @Override
            public void run() {
                String url = context.getString(R.string.server) + "call/conf.jsp?t=" + System.currentTimeMillis();
                response_conf = myURL.get(url);

                if (response_conf.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CONF);
                }
            }
        }.start();
    }

    /**
     * Re-initialises the uploader with the server's endpoint and the bucket for the current class:
     * bucket_answer for the answer or ask screens, bucket_voice for VoiceAddActivity. A parse
     * error is shown and the defaults from onCreate stay.
     */
    public void Conf2() {
        try {
            JSONObject json = new JSONObject(response_conf);
            String endpoint = json.getString("endpoint");
            String bucket_answer = json.getString("bucket_answer");
            String bucket_voice = json.getString("bucket_voice");

            String name = getLocalClassName();

            if (name.equals("AnswerActivity") || name.equals("AskActivity")) {
                YunUpload yunup = YunUpload.getInstance(context);
                yunup.init(endpoint, bucket_answer);
            }

            if (name.equals("VoiceAddActivity")) {
                YunUpload yunup = YunUpload.getInstance(context);
                yunup.init(endpoint, bucket_voice);
            }

        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
    }

    /**
     * Below API 23 the countdown starts directly. Otherwise a result other than 0
     * (PERMISSION_GRANTED) shows an explanation float and requests the microphone. The countdown
     * then starts from onRequestPermissionsResult.
     */
    public void Check() {
        if (Build.VERSION.SDK_INT < 23) {
            StartTime();
        } else {
            voice_act = "record";

            int b = ActivityCompat.checkSelfPermission(AnswerActivity.this, RECORD_AUDIO);
            if (b != 0) {
                PermitFloat p = PermitFloat.getInstance(context);
                p.show(context, "麦克风权限说明", "用于语音通话，录制语音回答，语音提问，录制语音介绍等录音或通讯场景");

                ActivityCompat.requestPermissions(AnswerActivity.this, new String[]{RECORD_AUDIO}, 1);
            } else {
                StartTime();
            }
        }
    }

    /**
     * Request code 1 is shared by every microphone request here. voice_act decides whether a grant
     * starts the recording countdown or speech input.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermitFloat p = PermitFloat.getInstance(context);
                p.close();

                if (voice_act.equals("record")) {
                    StartTime();
                }

                if (voice_act.equals("input")) {
                    speak_baidu.start();
                }

            } else {
                boolean ask = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0]);
                if (ask == false) {
                    Fail();
                } else {
                    Ask();
                }
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts continuous recognition with a volume view and cancels any previous recognizer first.
     * Each recognized result replaces all of c_content.
     */
    public void speak() {
        speakView = new SpeakView(context);
        speakView.show();

        if (recognize2 != null) {
            recognize2.cancel();
        }

        Recognize2.Listener l = new Recognize2.Listener() {
            @Override
            public void show(String str) {
                c_content.setText(str);
            }

            @Override
            public void finish() {

            }

            @Override
            public void volume(int db) {
                speakView.showVolume(db);
            }
        };

        recognize2 = new Recognize2(context, l);
        recognize2.listen();
    }

    /**
     * Removes pending countdown and check runnables so they can't touch views after destruction,
     * and stops an active recording.
     */
    @Override
    protected void onDestroy() {

        if (speak_baidu != null) {
            speak_baidu.release();
        }

        if (handler2 != null) {
            handler2.removeCallbacks(runnable_show);
            handler2.removeCallbacks(runnable_check);
        }

        if (recording) {
            stop();
        }

        super.onDestroy();
    }

    /**
     * Fetches per-user answer settings on a worker thread. The reply arrives as CONF_ANSWER or -1.
     */
    public void ConfAnswer() {

        new Thread() {
            @Override
            public void run() {
                String url = getString(R.string.server) + "talk/answer.conf.jsp?uid=" + uid + "&t=" + System.currentTimeMillis();
                response2 = myURL.get(url);
                if (response2.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CONF_ANSWER);
                }
            }
        }.start();
    }

    /**
     * Fields are read in order. If one is missing, the ones before it are already updated and the
     * rest keep their earlier values.
     */
    public void ConfAnswer2() {
        try {
            JSONObject json = new JSONObject(response2);
            mode_word_num = json.getInt("mode_word_num");
            mynick = json.getString("nick");
            myhead = json.getString("head");
            edit = json.getString("edit");
        } catch (JSONException e) {
            Alert.show(context, e.toString());
        }
    }


    /**
     * Updates the character count under the text field after every edit and clears the label when
     * the field is empty.
     */
    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            word_num.setVisibility(View.VISIBLE);

            int count = c_content.getText().length();

            if (count > 0) {
                word_num.setText("已输入" + count + "字");
            } else {
                word_num.setText("");
            }
        }
    }
}
