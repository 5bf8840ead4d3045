/*
 * A billing prompt that shows another user's avatar, nickname and per-minute price before a voice
 * call. Tapping the voice area sends a request to the server on a background thread and stores the
 * body in response. The worker then posts a message to handler, which parses that body on the
 * handler's thread. On success it sets the Reply pay mode to "bill" and passes the granted seconds
 * to BillDialogListener.call. When the server's code is "less", a MsgDialog offers to open
 * PayActivity.
 */
package com.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvatia.Reply;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Cache;
import tools.MyToast;
import tools.Title;
import tools.User;
import tools.myURL;

public class BillDialog extends SafeDialog implements View.OnClickListener {
    Context context;
    LinearLayout voice_div;

    /**
     * Message codes for handler; -1 signals a network error.
     */
    static final int GET = 1;
    static final int CREATE = 2;

    User user;

    Title title;

    /**
     * Written by the worker thread and read by ReplyCreate2 only after the worker has sent CREATE.
     */
    String response = "";
    TextView call_text, c_res;

    Cache cache = null;

    String cache_key = "", cache_value = "";

    String uid = "";
    String uid2 = "";

    int seconds;

    int minute;

    String nick;
    String head;
    String price;

    /**
     * uuid is the other party (uid2). The user's own id comes from user.getUID2.
     */
    public BillDialog(Context context,String uuid,String _nick,String _head,String _price,int level) {
        super(context, R.style.BgDialog);
        this.context = context;
        uid2 = uuid;
        user = new User(context);
        nick = _nick;
        head = _head;
        price = _price;
        uid = user.getUID2();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bill);
        user = new User(context);
        cache = new Cache(context);
        // For a uid of "42" the key is "call:42".
        cache_key = "call:"+uid;
        cache_value = cache.get(cache_key);

        c_res = (TextView) findViewById(R.id.c_res);
        uid = user.getUID2();
        voice_div = (LinearLayout) findViewById(R.id.voice_div);
        initClick();
    }

    public void initClick() {
        ImageView call_close = (ImageView) findViewById(R.id.call_close);
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        LinearLayout call_voice = (LinearLayout) findViewById(R.id.call_voice);
        call_close.setOnClickListener(this);
        root.setOnClickListener(this);
        call_voice.setOnClickListener(this);

        ImageView c_head = (ImageView) findViewById(R.id.c_head);
        // Glide gets the application context. The placeholder shows until the avatar loads, and a
        // 10 ms cross-fade follows.
        Glide.with(context.getApplicationContext()).load(head)
                .placeholder(R.drawable.empty_circle)
                .crossFade(10)
                .into(c_head);
        TextView c_nick = (TextView) findViewById(R.id.c_nick);
        c_nick.setText(nick);
        TextView c_cost_voice = (TextView) findViewById(R.id.c_cost_voice);
        // The price string is shown as given, with a fixed unit suffix appended.
        c_cost_voice.setText(price+"元/分钟");
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; at density 2.0, 10.3 dp gives 20.6
     * + 0.5, which becomes 21.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void Fail(String text) {
        // Returns quietly when no context is available to host the prompt.
        if(context == null) return;
        MsgDialog msgDialog = new MsgDialog(context, "温馨提示", text, "取消", "充值");
        msgDialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String args) {
                if (args.equals("ok")) {
                    // Only the "ok" choice leads anywhere: it opens PayActivity.
                    context.startActivity(new Intent(context, PayActivity.class));
                }
                if (args.equals("cancel")) {
                }
            }
        };
        msgDialog.show();
    }

    public BillDialogListener listener;

    public void SetCallListener(BillDialogListener listener0) {
        listener = listener0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the backdrop or the close icon both dismiss the dialog.
            case R.id.root:
            case R.id.call_close:
                dismiss();
                break;
            case R.id.call_voice:
                ReplyCreate();
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so the
     * dialog must be built on the UI thread for ReplyCreate2 to update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case GET:
                    break;
                case CREATE:
                    ReplyCreate2();
                    break;
            }
        }
    };

    public void ReplyCreate() {
        // The waiting text is shown at once, before the request leaves.
        c_res.setText("请稍后");
        new Thread() {
            @Override
            public void run() {
                String serverUrl = context.getString(R.string.server);
                // The t parameter carries the current time in milliseconds, so every request URL
                // is different.
                String actionUrl = serverUrl + "msg/reply.create.jsp?uid=" + uid + "&uid2="+uid2 + "&t=" + System.currentTimeMillis();
                response = myURL.get(actionUrl);
                // A body of exactly "error" from myURL.get counts as a network failure.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CREATE);
                }
            }
        }.start();
    }

    /**
     * Expects JSON with code and msg. For {"code":"ok","msg":"","seconds":300}, the pay mode
     * becomes "bill" and listener.call(300) runs. Any missing field throws JSONException, which is
     * shown as a toast.
     */
    public void ReplyCreate2() {
        try {
            JSONObject obj = new JSONObject(response);
            final String code = obj.getString("code");
            final String msg = obj.getString("msg");
            if (code.equals("ok")) {
                // The pay mode is set before the listener runs, so the call it starts sees billing
                // mode.
                Reply.getInstance(context).setPayMode("bill");
                seconds = obj.getInt("seconds");
                if(listener != null) listener.call(seconds);
            } else {
                // Any code other than ok shows the server's message in c_res; "less" also opens
                // the top-up prompt.
                c_res.setText(msg);
                if (code.equals("less")) {
                    Fail(msg);
                }
            }
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }
    }

    public void Call(boolean a) {
    }

    /**
     * Receives the number of seconds the server granted for the call.
     */
    public interface BillDialogListener {
        void call(int seconds2);
    }

}
