/*
 * Sends an automatic reply in a chat. When the MsgListView reports finish at position 1, it
 * fetches the other party's (uid2) reply settings. If the option matching that party's online or
 * offline state is on and its show flag is "yes", it posts the matching text to the reply
 * endpoint, then refreshes the list and vibrates. Network work runs on worker threads, and results
 * return to the handler's thread. Because the handler is built with the object, construction must
 * happen on a thread with a Looper, such as the main thread.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;
import tools.Vibrate;
import tools.myURL;

public class AutoReply {
    public String sid, uid, uid2;
    public Context context;
    public MsgListView listview;
    User user;

    public AutoReply(Context context, MsgListView listview, String uid2) {
        this.context = context;
        user = new User(context);
        this.listview = listview;
        sid = user.getSID2();
        uid = user.getUID2();
        this.uid2 = uid2;
        init();
    }

    public void init() {
        MsgListView.ListListener listListener = new MsgListView.ListListener() {
            public void finish(int position) {
                // Only a finish at position 1 triggers the settings fetch; other positions are
                // ignored.
                if (position == 1) {
                    Auto();
                }
            }
        };
        listview.SetListListener(listListener);
    }

    static final int AUTO = 1, SEND = 2;
    /**
     * response is shared by the fetch and send threads, and each value is read only after its
     * handler message.
     */
    public String response;

    public void Auto() {
        new Thread() {
            @Override
            public void run() {
                // Unlike the settings screen, uid here is the user's own id and uid2 is the other
                // party; the timestamp keeps each URL distinct.
                String url = context.getString(R.string.server)
                        + "msg/auto.info.jsp?uid=" + uid + "&uid2=" + uid2
                        + "&t=" + System.currentTimeMillis();
                response = myURL.get(url);
                Log.e("--", url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(AUTO);
                }
            }
        }.start();
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case AUTO:
                    Auto2();
                    break;
                case SEND:
                    Send2();
                    break;
            }
        }
    };

    public void Auto2() {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String state = jsonObject.getString("state");
            String auto_on = jsonObject.getString("auto_on");
            String auto_off = jsonObject.getString("auto_off");
            String on_text = jsonObject.getString("auto_on_text");
            String off_text = jsonObject.getString("auto_off_text");
            String show_on = jsonObject.getString("show_on");
            String show_off = jsonObject.getString("show_off");
            on_text = URLDecoder.decode(on_text, "UTF-8");
            off_text = URLDecoder.decode(off_text, "UTF-8");

            // state cannot be both online and offline, so at most one reply is sent per fetch. For
            // example, state online with auto_on and show_on both "yes" sends on_text.
            if (auto_on.equals("yes") && state.equals("online")
                    && show_on.equals("yes")) {
                send(state, on_text);
            }
            if (auto_off.equals("yes") && state.equals("offline")
                    && show_off.equals("yes")) {
                send(state, off_text);
            }
        } catch (JSONException | UnsupportedEncodingException e) {

        }

    }

    public void send(final String state, final String content) {
        try {
            new Thread() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("sid", sid);
                    params.put("uid2", uid2);
                    params.put("state", state);
                    params.put("content", content);
                    String url = context.getString(R.string.server)
                            + "msg/auto.reply.jsp";
                    MyLog.show(url);
                    // This overwrites the fetched settings in response, which Auto2 has already
                    // finished reading by this point.
                    response = myURL.post(url, params);
                    MyLog.show("send:" + response);
                    if (response.equals("error")) {
                        handler.sendEmptyMessage(-1);
                    } else {
                        handler.sendEmptyMessage(SEND);
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the handler's thread after a reply other than "error", so the list refresh and
     * vibration happen only after the post.
     */
    public void Send2() {
        listview.Refresh();
        Vibrate.getInstance(context).msg();
    }
}
