/*
 * Queues outgoing chat messages and posts them to the server's msg/send.jsp one at a time. add
 * appends a Send on the handler's thread and starts the loop only when it is idle; send posts the
 * head item on a worker thread and signals the handler, which calls send2 for both FAIL and SEND.
 * send2 reads the server state, then either drops the head and sends the next item or retries it,
 * giving up after three failures. The worker thread passes uid, uid2, type, listener and response
 * to send2 through instance fields, so only one request may be in flight at a time.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvinor.qingsu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;
import tools.myURL;

public class MsgSend {
    /**
     * Set from the item being sent and called by send2 with the raw response; it is overwritten
     * for every item.
     */
    public SendListener listener;
    private static MsgSend instance;
    Context context;
    MsgListView listview;
    static final int FAIL = 1;
    static final int SEND = 2;
    static final int BILL = 3;
    User user;
    public MsgActivity msgActivity;
    String uid;
    String uid2;
    public String feed = "";
    String type;
    String response = "";
    String response2 = "";
    /**
     * FIFO queue; index 0 is the item in flight, and it is removed only in send2 once that item is
     * finished.
     */
    ArrayList<Send> array = new ArrayList<Send>();
    /**
     * True while the send loop is running; add starts the loop only when it is false, and send
     * clears it once the queue is empty.
     */
    boolean start = false;
    public String refer = "";

    public class Send{
        String sid;
        String uid;
        String uid2;
        String type;
        String content;
        String id;
        SendListener listener;

        public Send(String sid,String uid,String uid2,String type,String content,String id,
                    SendListener listener){
            this.sid = sid;
            this.uid = uid;
            this.uid2 = uid2;
            this.type = type;
            this.content = content;
            this.id = id;
            this.listener = listener;
        }
    }


    public static MsgSend getInstance(Context context){
        if (instance == null){
            synchronized (MsgSend.class){
                instance = new MsgSend(context);
            }
        }
        return instance;
    }

    public MsgSend(Context context){
        this.context = context;
        user = new User(context);
    }


    /**
     * FAIL and SEND both end in send2, which decides success from the parsed response rather than
     * from the message code.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case FAIL:
                case SEND:
                    send2();
                    break;
            }
        }
    };


    public void add(final String sid,String uid,String uid2,String type,String content,
                    String id, SendListener listener,MsgListView listview){
        this.listview = listview;
        // Appending on the handler's thread keeps queue changes on the same thread as send2 and
        // the retry runnable.
        handler.post(new Runnable(){
            public void run(){
                array.add(new Send(sid,uid,uid2,type,content,id,listener));
                if (start == false){
                    send();
                }
            }
        });
    }

    public void setRefer(String refer){
        this.refer = refer;
    }


    public void send() {
        start = true;
        if (array == null || array.size() == 0 )
        {
            start = false;
            return;
        }
        try {
            // The head stays in the queue during the request so that send2 can still reach it with
            // array.get(0).
            final Send send = array.get(0);
            new Thread() {
                public void run() {
                    uid = send.uid;
                    uid2 = send.uid2;
                    type = send.type;

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("sid", send.sid);
                    map.put("uid2", send.uid2);
                    map.put("type", send.type);
                    map.put("content",send.content );
                    map.put("id",send.id);
                    // feed goes out with the next request only, because send2 resets it to empty.
                    map.put("feed",feed);
                    map.put("refer",refer);
                    listener = send.listener;

                    long t = System.currentTimeMillis();
                    String url = context.getString(R.string.server)+"msg/send.jsp";
                    response = myURL.post(url,map);
                    // When myURL.post returns "error", FAIL is sent; send2 then finds no "state"
                    // and takes the retry path.
                    if(response.equals("error")){
                        handler.sendEmptyMessage(FAIL);
                    }else{
                        handler.sendEmptyMessage(SEND);
                    }
                    Log.e("--","test:发送耗时:"+ (System.currentTimeMillis()-t)+"毫秒");
                }
            }.start();
        } catch (Exception e) {

        }
    }



    int fail_num = 0;
    public void send2() {
        feed = "";
        String state="";
        // Key made of both ids plus a timestamp; it is registered with Reply only for text and
        // voice items.
        String key =  "uid="+uid+"&uid2="+uid2+"&act=send&t="
                +System.currentTimeMillis();
        //收到回复
        if (type.equals("text") || type.equals("voice")) {
            Reply.getInstance(context).add(key);
        }
        MyLog.show(response);
        try {
            // If parsing fails or "state" is absent, state stays empty and the item is treated as
            // failed.
            JSONObject json = new JSONObject(response);
            state = json.getString("state");
            json.getString("i");
        }catch (JSONException e){

        }

        // These three states all count as finished, so the item leaves the queue even when the
        // server limited or forbade it.
        if (state.equals("ok") || state.equals("limit") || state.equals("forbid")){
            fail_num = 0;
            if (listener != null) {
                listener.send2(response);
            }
            array.remove(0);
            send();
        }else {
            // Trace: the first and second failures set fail_num to 1 and 2 and retry after 1000
            // ms; the third resets it to 0, marks the item in the list view with state "limit" and
            // the failure remark, and moves on, so each item is attempted three times.
            fail_num ++ ;
            if (fail_num >= 3 ){
                fail_num = 0;
                listview.setJsonByID(array.get(0).id,"state", "limit");
                listview.setJsonByID(array.get(0).id,"remark", "发送失败");
                array.remove(0);
                send();
            }else {
                // Removing first keeps at most one delayed retry pending.
                handler2.removeCallbacks( r);
                handler2.postDelayed(r, 1000);
            }


        }
    }
    Handler handler2 = new Handler();
    Runnable r = new Runnable() {
        public void run() {
            send();
        }
    };





    public interface SendListener{
        public void send2(String str);
    }

}
