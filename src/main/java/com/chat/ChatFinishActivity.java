/*
 * Post-call screen: shows call details passed through user.Request, the local bill log for the
 * call, and a report or rating panel. Tag lists are fetched on a background thread; the handler
 * parses them on TAG, and the radio group chooses whether good or bad tags fill the FlowLayout.
 * submit posts the checked tags, remark and blacklist flag, and REPORT closes the loader and
 * alerts. A caller whose chat lasted at least comment_second gets the comment dialog at once. The
 * response field is written by worker threads and read by the handler.
 */
package com.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.CommentDialog;
import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;
import com.my.ReportTextView;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.UserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class ChatFinishActivity extends MyActivity {
    ScrollView scrollview;
    TextView title_button;
    TextView c_msg, c_res, c_nick, c_remark;
    ImageView c_head;
    CheckBox c_black;
    View select_div;
    LinearLayout report_div;
    TextView c_log;
    MyTitle title;

    User user;
    ChatRecord chatRecord;
    ChatUtils chatUtils;

    View btn_review;

    String uid, uid2, nick2, head2;
    String duration;
    int chat_second = 0;
    int comment_second = 0;
    String reason = "", remark = "";
    String callid;
    String black;
    String role;

    String voice_check_act, voice_check_id, voice_check_msg;

    String response = "";
    String type = "good";
    String good = "", bad = "";

    static final int REPORT = 1;
    static final int TAG = 2;
    static final int REVIEW = 3;
    /**
     * -1 signals a network error; TAG means response holds the tag JSON; REPORT follows any submit
     * reply other than "error"; REVIEW does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    user.NetError();
                    break;
                }
                case TAG: {
                    getTag2();
                    break;
                }
                case REPORT: {
                    Load.close();
                    if (type.equals("good")) {
                        Alert("提交成功，感谢您的评价");
                    }
                    if (type.equals("bad")) {
                        Alert("举报成功，工作人员将会尽快处理");
                    }
                    break;
                }
                case REVIEW: {
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Points at the most recently created instance, set in onCreate.
     */
    public static ChatFinishActivity chatFinishActivity;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window show above the keyguard, turn the screen on and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // The keyboard starts hidden and the window resizes when it appears, keeping the remark
        // field reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.chat_finish);

        chatFinishActivity = this;

        user = new User(context);
        chatRecord = new ChatRecord(context);

        uid = user.getUID2();

        chatUtils = new ChatUtils(context, null);

        // binding
        scrollview = findViewById(R.id.scrollview);
        title_button = findViewById(R.id.title_button);
        c_msg = findViewById(R.id.c_msg);
        c_res = findViewById(R.id.c_res);
        c_nick = findViewById(R.id.c_nick);
        c_head = findViewById(R.id.c_head);
        c_remark = findViewById(R.id.c_remark);
        c_black = findViewById(R.id.c_black);
        select_div = findViewById(R.id.select_div);
        report_div = findViewById(R.id.report_div);
        c_log = findViewById(R.id.c_log);
        title = findViewById(R.id.title);
        btn_review = findViewById(R.id.btn_review);


        c_remark.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //弹出软键盘
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            c_remark.requestFocus();
                            scrollview.smoothScrollBy(0, 50);
                        }
                    }, 300);
                }
                return true;
            }
        });


        duration = user.Request("duration");
        // parseInt throws when either value is missing or not numeric, so both keys must be
        // present.
        chat_second = Integer.parseInt(user.Request("chat_second"));
        comment_second = Integer.parseInt(user.Request("comment_second"));
        if (duration == null) duration = "01:00";

        uid2 = user.Request("uid2");
        nick2 = user.Request("nick2");
        head2 = user.Request("head2");

        c_res.setText("通话结束 时长 " + duration);
        Glide.with(context.getApplicationContext()).load(head2).placeholder(R.drawable.empty).into(c_head);
        c_nick.setText(nick2);
        callid = user.Request("callid");
        role = user.Request("role");


        // Same path scheme as ChatBill.log with callid as the name; a missing file shows empty
        // text because ReadLog returns "".
        String c_str = ReadLog(context.getCacheDir().getAbsolutePath() + "/bill/" + callid + ".txt");
        c_log.setText(c_str);


        // The report panel opens on 举报, with the bad tags getTag2 shows.
        initRadio();
        ((RadioGroup) findViewById(R.id.radioGroup)).check(R.id.radio_bad);
        // The radio listener is registered and bad is checked before the fetch, so type is already
        // "bad" when results arrive.
        getTag();
        chatRecord.Last();

        // Starts the bill upload loop, which proceeds only while ChatService.state is "init" or
        // "finish".
        ChatBill.getInstance(context).upload();

        // Returning false lets the field handle the touch normally; after 100 ms the large offset
        // scrolls the view to its end.
        c_remark.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.smoothScrollBy(0, 9000);
                        }
                    }, 100);

                }
                return false;
            }
        });


        voice_check_act = user.Request("voice_check_act");
        // Only act gets a default, since equals is called on it; msg and id may stay null.
        if (voice_check_act == null) voice_check_act = "";
        voice_check_msg = user.Request("voice_check_msg");
        voice_check_id = user.Request("voice_check_id");

        if (!voice_check_act.equals("hangup")) {
            c_msg.setVisibility(View.GONE);
            btn_review.setVisibility(View.GONE);
        } else {
            c_msg.setVisibility(View.VISIBLE);
            c_msg.setText(voice_check_msg);
            btn_review.setVisibility(View.VISIBLE);
        }


        // role must be non-null here; e.g. chat_second 45 and comment_second 30 open the dialog
        // now and keep the title button for reopening.
        if(role.equals("caller") && chat_second >= comment_second){
            Comment();
            title_button.setVisibility(View.VISIBLE);
        }else{
            title_button.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the rating dialog for this chat with both uids and the call id; the success callback
     * ignores the star and remark.
     */
    public void Comment(){
        CommentDialog commentDialog = new CommentDialog(context);
        commentDialog.SetListener(new CommentDialog.CommentDialogListener() {
            public void success(String  star,String remark) {
            }
        });
        commentDialog.setData("chat",uid,uid2,callid);
        commentDialog.show();
    }

    /**
     * An "error" reply sends -1, anything else sends TAG for parsing on the handler thread.
     */
    public void getTag() {
        new Thread() {
            public void run() {

                String URL = getString(R.string.server) + "/report/tags.jsp?role=" + role;
                response = myURL.get(URL);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(TAG);
                }


            }

        }.start();
    }


    /**
     * A missing key leaves good or bad at its previous value, initially ""; the bad list is shown
     * to match the initial selection.
     */
    public void getTag2() {
        try {
            JSONObject json = new JSONObject(response);
            good = json.getString("good");
            bad = json.getString("bad");
        } catch (JSONException e) {
        }

        setTag(bad);
    }

    /**
     * An empty string keeps the current tags; otherwise the layout is rebuilt with one view per
     * item, e.g. "a,b," gives two views since split drops trailing empties.
     */
    public void setTag(String tags) {
        if (tags.equals("")) return;
        FlowLayout layout = findViewById(R.id.layout);
        layout.removeAllViews();

        String[] data = tags.split(",");
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < data.length; i++) {
            ReportTextView tv = (ReportTextView) inflater.inflate(R.layout.report_text_one, null);
            tv.setText(data[i]);
            layout.addView(tv);
            tv.setOnClickListener(clickListener);
        }
    }

    /**
     * The last clicked tag; clicking another unchecks it, so clicks keep at most one tag checked.
     */
    public ReportTextView cur = null;

    // 设置标签监听
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (cur != null) cur.setChecked(false);
            ReportTextView view = (ReportTextView) v;
            cur = view;
            view.setChecked(true);
        }
    };

    /**
     * type is read from the checked button's content description; "good" hides the blacklist box,
     * anything else shows it.
     */
    public void initRadio() {
        final RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                type = (String) radioButton.getContentDescription();

                if (type.equals("good")) {
                    setTag(good);
                    c_black.setVisibility(View.GONE);
                } else {
                    setTag(bad);
                    c_black.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Checked tags are joined with a trailing comma, e.g. "rude,"; an empty result shows a
     * type-specific alert and nothing is sent.
     */
    public void submit() {

        String checkedStr = "";
        FlowLayout layout = findViewById(R.id.layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            ReportTextView view = (ReportTextView) layout.getChildAt(i);
            if (view.isChecked()) {
                checkedStr += view.getText() + ",";
            }
        }
        reason = checkedStr;

        if (reason.equals("")) {
            //error
            if (type.equals("good")) {
                Alert("请选择评价标签");
            }
            if (type.equals("bad")) {
                Alert("请选择举报理由");
            }
            return;
        }

        // loading
        Load.show(context);

        remark = c_remark.getText().toString();
        // Sent as the string "true" or "false".
        black = c_black.isChecked() + "";

        new Thread() {
            public void run() {

                // The keys swap the field names: the server's uid is the peer uid2, and its uid2
                // is this user's uid.
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", uid2); // 举报谁
                map.put("uid2", uid);
                map.put("reason", reason);
                map.put("remark", remark);
                map.put("black", black);
                map.put("type", type);

                String URL = getString(R.string.server) + "/report/chat.add.jsp";
                response = myURL.post(URL, map);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(REPORT);
                }


            }

        }.start();


    }

    /**
     * Dispatches clicks by view id; review runs only when act is "hangup", and title_button2
     * toggles the report panel.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.c_head:
                SeeUser();
                break;
            case R.id.btn_review:
                if (voice_check_act.equals("hangup")) {
                    chatUtils.Review(voice_check_id);
                }
                break;
            case R.id.back:
                finish();
                break;
            case R.id.title_button:
                Comment();
                break;
            case R.id.title_button2: {
                if (report_div.getVisibility() == View.VISIBLE) {
                    report_div.setVisibility(View.GONE);
                } else {
                    report_div.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.submit: {
                submit();
                break;
            }
            default:
                break;
        }
    }


    /**
     * Opens the peer's profile, passing uid2 as the "uid" extra.
     */
    public void SeeUser() {
        Intent intent = new Intent(context, UserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid2);
        intent.putExtras(bundle);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /**
     * Reads the whole file with one read call as UTF-8; returns "" when it is missing or
     * unreadable.
     */
    public String ReadLog(String path) {
        String result = "";
        try {
            File file = new File(path);
            int l = (int) file.length();
            byte[] buff = new byte[l];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(buff);
            }
            result = new String(buff, "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }


}
