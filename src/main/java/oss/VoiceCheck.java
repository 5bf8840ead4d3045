/*
 * Checks recorded voice entries against the server one at a time. add queues a voice string and
 * calls Act, which sends the queue head, the role and data to the check endpoint on a worker
 * thread. The reply comes back through handler to Act2; if the response contains "code", Act2
 * posts it on EventBus, passes it to ChatService with act "check", drops the head and schedules
 * the next Act one second later. The busy flag stops Act from starting a request while one is
 * pending, unless the queue is reset. The response, content and role fields are shared between the
 * worker thread and the handler.
 */
package oss;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chat.ChatService;
import com.chat.Log2;
import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tools.myURL;

public class VoiceCheck {
    /**
     * Sent as the data parameter of every check request; it is set only through setData.
     */
    public String data;//消息内容
    String response = "";
    String role = "";
    boolean busy = false;//正在检测

    Context context;
    String content = "";

    static final int REPLY = 1;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this instance; REPLY goes to Act2, and -1 only clears busy.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REPLY:
                    Act2();
                    break;
                case -1:
                    busy = false;
                    break;
            }
        }
    };
    public ArrayList list;//未检测的消息
    public boolean run;

    private static VoiceCheck instance;

    public VoiceCheck(Context context) {
        this.context = context;
        list = new ArrayList();
        run = false;
    }

    public void clear()//清空
    {
        if (list != null) {
            list.clear();
        }
        busy = false;
    }

    public void check() {
        if (list == null) return;
        if (list.size() == 0) return;

        Act();
    }

    public static VoiceCheck getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceCheck.class) {
                // The context passed by the first caller is the one kept for the life of the
                // singleton.
                instance = new VoiceCheck(context);
            }
        }
        return instance;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void add(String role, String voice) {
        // Only the latest role is kept, so every queued voice is checked with whichever role was
        // added last.
        this.role = role;
        list.add(voice);

        check();
    }

    public void Act() {
        // A queue of three or more entries is thrown away. For example, the third add makes the
        // size 3, the list is cleared, and the size check below returns without sending a request.
        if (list != null)
            if (list.size() >= 3) {
                busy = false;
                list.clear();
            }
        if (busy) {
            log("check繁忙");
            return;
        }

        try {
            if (list == null) return;
            if (list.size() < 1) return;

            // Only the head is sent; it stays queued until Act2 removes it after a reply
            // containing "code".
            if (list.get(0) != null)
                content = list.get(0).toString();

            busy = true;
            new Thread() {
                public void run() {
                    String url = context.getString(R.string.server_oss) + "/check.jsp?voice=" + Uri.encode(content) + "&role=" + Uri.encode(role) + "&type=record&data=" + Uri.encode(data);

                    log("检测网址:" + url);
                    response = myURL.get(url);

                    log("检测结果：" + response);
                    // On what -1 the handler resets busy and leaves the head queued, so the next
                    // add() checks it again.
                    if(response.equals("error")){
                        handler.sendEmptyMessage(-1);
                    }
                    else{
                        handler.sendEmptyMessage(REPLY);
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    public void log(String m) {
        Log.e("chat-check", "--------" + m);
    }

    public void Act2() {
        busy = false;

        // A reply without "code" resets busy but keeps the head and schedules nothing, so the head
        // is sent again only on the next add.
        if (response.indexOf("code") != -1) {
            Log2.e("[reply-res]-4", "res:" + response);
            log("检测结果:" + response);

            EventBus.getDefault().post(response);

            Intent intent = new Intent(context, ChatService.class);
            Bundle extras = new Bundle();
            extras.putString("act", "check");
            extras.putString("content", response);
            intent.putExtras(extras);
            context.startService(intent);

            // The head is removed after it is forwarded, so the delayed Act sends the next entry
            // instead of repeating this one.
            if (list != null)
                if (list.size() > 0)
                    list.remove(0);
            ReAct();
        } else {
            log("[reply-res]-6" + response);
        }
    }

    public void ReAct() {
        // Bound to the calling thread's looper, which is the handler's thread when ReAct is called
        // from Act2; the one-second delay spaces out consecutive requests.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Act();
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    public void show() {
    }
}
