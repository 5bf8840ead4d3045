/*
 * Sends read receipts one at a time through a queue. add appends a Read and starts processing when
 * idle, and start posts the head entry to the server's msg/read.jsp on a new thread. The
 * main-looper handler then calls start2, which publishes a read notice over MQTT to the uid2
 * topic, drops the head and calls start again. start stops when the queue is empty. The fields
 * uid, uid2, id and i carry the head entry from start to start2.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnozo.Mqtt;
import com.jalvinor.qingsu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tools.MyLog;
import tools.MyToast;
import tools.myURL;

public class MsgRead {

    private static MsgRead instance;
    static final int GET=1;
    Context context;
    String uid,uid2,id,i;
    String response="";
    ArrayList<Read> array=new ArrayList<>();
    public MsgRead(Context context){this.context = context;};
    public static MsgRead getInstance(Context context){
        if(instance==null){
            synchronized (MsgRead.class){
                if(instance==null){
                    instance=new MsgRead(context);
                }
            }
        }
        return instance;
    }

    public synchronized void add(String uid,String uid2,String i,String id,String text2){

        array.add(new Read(uid, uid2, i, id, text2));
        if(start == false){
            start();
        }
    }
    /**
     * True while an entry is in flight. add calls start only when this is false, so a new entry
     * waits behind the current one rather than being sent twice.
     */
    boolean start = false;
    public synchronized void start(){
        //--循环中避免重复发送,
        start = true;
        if(array==null||array.size()==0){
            start=false;
            return;
        }

        try{

            Read read = array.get(0);
            uid = read.uid;
            uid2 = read.uid2;
            id = read.id;
            i = read.i;
            // text2 travels in the POST body, not in this URL.
            String url = context.getString(R.string.server) +"msg/read.jsp?uid="+uid+"&uid2="+uid2+"&id="+ id +"&i="+ i;

            MyLog.show("myread-url:"+url);

            final String url2 = url;

            // The network call runs off the main thread. The handler then brings the result back
            // to the main looper.
            new Thread(){
                public void run() {
                    Map<String, String> map = new HashMap<>();
                    map.put("text2",read.text2);
                    response = myURL.post(url2,map);
                    MyLog.show("myread-res:"+response);
                    handler.sendEmptyMessage(GET);
                };
            }.start();

        }catch(Exception e){
            MyToast.show(context,e.toString());
        }
    }

    // On the main looper: the first read may be queued from a worker thread (speech to text).
    Handler handler=new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            switch(msg.what){
                case GET:
                    start2();
                    break;
            }
        }
    };

    /**
     * Runs after the POST, whatever the response holds. For uid 5, uid2 8 and id 42 the notice is
     * {'sender':'5','uid':'5','uid2':'8','type':'msg','act':'read','id':'42'}, in single quotes
     * and without i.
     */
    public synchronized void start2(){
        String notify="";
        notify = "{";
        notify += "'sender':'"+uid+"',";
        notify += "'uid':'"+uid+"',";
        notify += "'uid2':'"+uid2+"',";
        notify += "'type':'msg',";
        notify += "'act':'read',";
        notify += "'id':'"+id+"'";
        notify += "}";

        MyLog.show("myread-notify:"+notify);

        Mqtt mqtt = Mqtt.getInstance(context);
        mqtt.publish(uid2,notify);

        // The head is removed only after publishing, which keeps the fields and the queue in step;
        // start then sends the next entry or clears start.
        array.remove(0);
        start();
    }

    public class Read{
        String uid,uid2,i,id;
        String text2="";
        public Read(String uid,String uid2,String i,String id,String text2){
            this.uid=uid;
            this.uid2=uid2;
            this.i=i;
            this.id=id;
            this.text2=text2;
        }
    }
}
