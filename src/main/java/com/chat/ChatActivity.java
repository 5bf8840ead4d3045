package com.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.my.MyActivity;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The call screen. It shows ChatService's call (whoever started the screen, with whatever
 * extras), follows its float_window posts, and sends the buttons to it as signals: answer and
 * refuse while the call rings here, hang up otherwise. It closes when the call is over.
 */
public class ChatActivity extends MyActivity {

    ImageView c_head;
    TextView c_nick, c_state, c_time;
    View btn_answer, btn_refuse, btn_hangup;
    String head = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ChatService.state.equals("init") || ChatService.state.equals("finish")) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.chat);
        c_head = findViewById(R.id.c_head);
        c_nick = findViewById(R.id.c_nick);
        c_state = findViewById(R.id.c_state);
        c_time = findViewById(R.id.c_time);
        btn_answer = findViewById(R.id.btn_answer);
        btn_refuse = findViewById(R.id.btn_refuse);
        btn_hangup = findViewById(R.id.btn_hangup);
        Show();
    }

    public void Show() {
        String state = ChatService.state;
        if (state.equals("init") || state.equals("finish")) {
            finish();
            return;
        }
        Bundle call = ChatService.call;
        boolean called = call.getString("role", "").equals("called");
        c_nick.setText(call.getString("nick2", ""));
        String head2 = call.getString("head2", "");
        if (!head2.equals(head)) {
            head = head2;
            Glide.with(context.getApplicationContext()).load(head2).placeholder(R.drawable.empty_circle).into(c_head);
        }
        String text = "正在呼叫";
        if (state.equals("ring")) text = called ? "邀请您语音通话" : "等待对方接听";
        if (state.equals("chat")) text = "通话中";
        if (state.equals("recall")) text = "重连中";
        if (state.equals("wait")) text = "等待重连";
        c_state.setText(text);
        c_time.setText(state.equals("chat") ? ChatService.Time(ChatService.chat_second) : "");
        boolean ringing = called && state.equals("ring");
        btn_answer.setVisibility(ringing ? View.VISIBLE : View.GONE);
        btn_refuse.setVisibility(ringing ? View.VISIBLE : View.GONE);
        btn_hangup.setVisibility(ringing ? View.GONE : View.VISIBLE);
    }

    /** The call's state, every second and on each change; it is not shown as a float over this screen. */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String msg) {
        if (msg.indexOf("float_window") != -1) {
            if (c_state != null) Show();
            return;
        }
        super.getMessage(msg);
    }

    void Signal(String code) {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtra("act", "signal");
        intent.putExtra("code", code);
        startService(intent);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_answer:
                Signal("call-answer");
                break;
            case R.id.btn_refuse:
                Signal("call-refuse");
                break;
            case R.id.btn_hangup:
                Signal("hangup");
                break;
        }
    }
}
