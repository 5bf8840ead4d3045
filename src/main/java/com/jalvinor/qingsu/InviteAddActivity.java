/*
 * Submits a phone number to share/add.jsp for the current user and shows the server's message in a
 * dialog. Add checks the number and starts a worker thread, which keeps the reply in the response
 * field and posts a message. The handler calls Add2 for both failure and success. Add2 closes the
 * loading indicator, parses the reply and shows it.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.User;
import tools.myURL;

public class InviteAddActivity extends MyActivity {
    User user;
    Context context;
    String uid = "";
    static final int ADD = 1;
    String response = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_add);
        context = this;
        user = new User(this);
        uid = user.getUID();
    }

    public void Add() {
        TextView find = findViewById(R.id.c_phone);
        String phone = find.getText().toString();
        // Only the length is checked, so any 11 characters pass, for example "abcdefghijk".
        if (phone.length() != 11) {
            user.Toast2("请输入11位手机号");
            return;
        }

        Load.show(context);
        new Thread() {
            public void run() {
                // phone is captured by the anonymous thread, so it has to stay effectively final.
                String url = getString(R.string.server) + "share/add.jsp?phone=" + phone + "&uid=" + uid;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(ADD);
                }
            }
        }.start();
    }

    public void Add2() {
        if (context == null) {
            return;
        }
        String res = "";
        String msg = "";
        Load.close();
        // On failure the reply is the literal "error", and a fixed network message is shown. A
        // reply that is not JSON, or that has no "msg" key, leaves msg empty, and the dialog shows
        // no text.
        if (response.equals("error")) {
            msg = "网络无连接";
        } else {
            try {
                JSONObject json = new JSONObject(response);
                res = json.getString("res");
                msg = json.getString("msg");
            } catch (JSONException e) {
            }
        }
        Load.close();
        MsgDialog dlg = new MsgDialog(context, "提示", msg, "", "确定");
        dlg.show();
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.submit:
                Add();
                break;
            // Starting a new instance and finishing this one gives the user an empty form again.
            case R.id.add:
                Intent act = new Intent(context, InviteAddActivity.class);
                context.startActivity(act);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                finish();
                break;
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                case ADD:
                    Add2();
                    break;
            }
        }
    };
}
