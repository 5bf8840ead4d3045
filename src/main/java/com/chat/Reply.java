package com.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

/**
 * Singleton queue that sends query strings to reply.jsp one at a time, oldest first. The head is
 * removed only after the server answers ok or hangup.
 */
public class Reply {

    private static Reply instance;

    Context context;
    User user;
    public Handler handler2;
    public boolean run;
    public ArrayList list;
    String response = "";
    long lock_second = 0;
    boolean lock = false;
    int version_code = 0;
    int seq = 0;

    /**
     * "run" while a request is in flight, "free" otherwise.
     */
    public String state = "free";
    //状态 free,run

    Runnable runnable_act = new Runnable() {
        public void run() {
            Act();
        }
    };

    static final int REPLY = 1;

    /**
     * Bound to the Looper of the thread that first calls getInstance. Act2 runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REPLY && msg.arg1 == seq) {
                response = (String) msg.obj;
                Act2();
                if (response.equals("error")) {
                    Run(runnable_act, 2000);
                }
            }
        }
    };

    public Reply(Context context) {
        this.context = context;
        user = new User(context);

        list = new ArrayList();

        run = false;
        lock = false;
        changeState("free");
        getVersion();

    }


    public void getVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version_code = info.versionCode;             // 获取应用版本号
        } catch (Exception e) {
        }
    }

    public void check() {
        if (list == null) {
            return;
        }
        if (list.size() == 0) {
            return;
        }
        Act();
    }

    public static Reply getInstance(Context context) {

        if (instance == null) {                 //避免不必要的同步
            synchronized (Reply.class) { //this 指类对象
                instance = new Reply(context);
            }
        }
        return instance;
    }


    String content = "";

    /**
     * The content is appended to the URL as its query string, so it must already be in key=value
     * form.
     */
    public void add(String content) {
        log("replys: 添加一个" + content);
        list.add(content);
        log("replys: 添加一个之后的内容" + list.toString());
        check();
    }

    /**
     * Removing first keeps at most one pending post of this runnable on handler2.
     */
    public void Run(Runnable runnable, long mis) {

        if (handler2 != null) {
            handler2.removeCallbacks(runnable);
        }
        getHandler().postDelayed(runnable, mis);
    }

    public Handler getHandler() {
        if (handler2 == null) {
            // 同步代码块
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    public void log(String content) {
        MyLog.show("replys: " + content);
    }


    public void Act() {

        log("replys: state=" + state);
        // While a request is in flight, retry every 2 s. Once 5 s have passed since the request
        // started, the state is forced free, so the next retry resends the head.
        if (state.equals("run")) {

            long now = System.currentTimeMillis() / 1000;

            if (now - lock_second >= 5) {

                changeState("free");
                log("replys: state==run 时间超时");
            }

            log("replys: state==run 返回 2秒后尝试");
            Run(runnable_act, 2000);

            return;
        }

        try {

            if (list == null) {
                log("replys: 数据空");
                return;
            }
            if (list.size() < 1) {
                log("replys: 数据空");
                return;
            }
            // A null head leaves content holding the previous value.
            if (list.get(0) != null) {
                content = list.get(0).toString();
            }


            changeState("run");
            lock_second = System.currentTimeMillis() / 1000;

            log("replys: 上传之前内容" + list.toString());
            log("replys: 上传内容" + content);

            // Held until Act2 releases it.
            Wake.getInstance(context).WakeLockReply();

            final int my_seq = ++seq;
            new Thread() {
                public void run() {
                    String url = context.getString(R.string.server) + "call_voice/reply.jsp?" + content + "&version=" + version_code;
                    log("replys: 上传url" + url);
                    String res = myURL.get(url);
                    // Only the answer to the latest request is handled; on "error" the head
                    // stays queued and is retried after 2 seconds.
                    handler.obtainMessage(REPLY, my_seq, 0, res).sendToTarget();
                }
            }.start();

        } catch (Exception e) {
            MyToast.show(context, "Reply-Error:" + e.toString());
        }

    }

    public void changeState(String res) {
        state = res;
        log("replys changeState(" + res + ")");
    }


    public void Act2() {
        log("replys: 返回了一个结果:" + response + " 设置state=free");

        Wake.getInstance(context).releaseWakeLockReply();

        changeState("free");
        // Any other answer leaves the head queued and stops. It is retried on the next add or
        // check.
        if (response.equals("ok") || response.equals("hangup")) {


        } else {
            Log2.e("[reply-res]-2", "res:" + response);
            return;
        }

        //挂断
        if (response.equals("hangup")) {
            // A hangup acts only when ChatService.state is chat, recall or wait.
            if (!ChatService.state.equals("chat") && !ChatService.state.equals("recall") && !ChatService.state.equals("wait")) {
            } else {
                if (!ChatService.state.equals("init")) {
                    ChatService.state = "finish";
                    //呼叫挂机
                    Intent intent = new Intent(context, ChatService.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("act", "signal");
                    bundle.putString("code", "hangup-callid");
                    intent.putExtras(bundle);
                    context.startService(intent);
                }
            }
        }


        Log2.e("[reply-res]-1", "res:" + response);

        if (list != null && list.size() > 0) {
            log("replys：删除一个：" + list.get(0));
            log("replys：删除一个之前的内容：" + list.toString());
            list.remove(0);
            log("replys：删除一个之后的内容：" + list.toString());
        }

        // Moves on to the next queued item, if any.
        Act();

    }


}
