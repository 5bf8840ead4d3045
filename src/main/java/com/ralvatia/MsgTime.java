/*
 * Keeps one timer record per peer uid in a static concurrent map and drives all records from a
 * single one-second tick. StartTime schedules a Timer whose task posts TIME to the handler, so
 * Time() runs on the handler's thread; each tick advances counters, broadcasts the record as a
 * JSON-like string over EventBus, and triggers cancel or hangup actions. Act sends the action to
 * msg/act.jsp on a worker thread and hands the reply back through ACT to Act2. Act2 drops the
 * record and posts a notification using the nick and head loaded by getFile.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvinor.qingsu.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

/*
对话倒计时、等待寻找倒计时
 */
public class MsgTime {
    static MsgTime instance ;
    /**
     * Keyed by peer uid; the concurrent map lets the tick loops remove entries while iterating.
     */
    public static Map<String,Time> map = new ConcurrentHashMap<String,Time>();
    public Context context;
    String response = "";
    User user;
    TimerTask task;
    Timer timer;
    String head;
    String nick;

    /**
     * Per-peer record: Time() acts on the states "wait", "wait2" and "chatting", second counts
     * ticks, chat_second counts chat time and seconds is the agreed chat length.
     */
    public class Time{
        public String uid;
        public String state;
        public int second;      //倒计时对话超时
        public int chat_second;
        public int seconds; //约定对话时长
        public String role;

        public Time(String uid,String state,int second,int chat_second,int seconds,String role){
            this.uid = uid;
            this.state = state;
            this.second = second;
            this.chat_second = chat_second;
            this.seconds = seconds;
            this.role = role;
        }
    }


    //倒计时
    public void Time(){

        // Values are copied before the increment, so each event reports the count from before this
        // tick: a new record posts second 0 on its first tick and then holds 1.
        for (String uid : map.keySet()){
            Time time = map.get(uid);
            String state = time.state;
            int second = time.second;
            int seconds = time.seconds;
            int chat_second = time.chat_second;
            String role = time.role;

            log("uid:" + uid+",state="+time.state + ",second="+time.second+",chat_second:"+time.chat_second+
                    ",seconds:"+seconds+",role:"+role);
            time.second ++;

            //等待对方回复
            if (state.equals("wait")){
                // Posts the countdown while the pre-tick count is at most 60; at 61 it asks the
                // server to cancel, and the record stays until Act2 removes it.
                if (second <= 60){
                    String str = "{'type':'msg-time','uid':'"+uid+"',";
                    str = str + "'state':'"+state+"',";
                    str = str + "'chat_second':'"+chat_second+"',";
                    str = str + "'second':'"+second+"'";
                    str = str + "}";
                    EventBus.getDefault().post(str);
                }else {
                    Act(uid,"cancel");
                }
            }

            //clear
            if (state.equals("wait2")){
                // A "wait2" record is dropped 60 ticks after it was created or last reset by
                // add(uid).
                if (second >= 60){
                    MyLog.show("clear:"+uid);
                    map.remove(uid);
                }
            }

            // chat_second is also incremented here, so in this state both counters advance on each
            // tick.
            if (state.equals("chatting")){
                time.chat_second ++;
                String str = "{'type':'msg-time','uid':'"+uid+"',";
                str = str + "'state':'"+state+"',";
                str = str + "'chat_second':'"+chat_second+"',";
                str = str + "'second':'"+second+"',";
                str = str + "'seconds':'"+seconds+"',";
                str = str + "'role':'"+role+"'";
                str = str + "}";
                EventBus.getDefault().post(str);

                //超时挂断
                if (second >= max_free_second){
                    Act(uid,"hangup");
                    Log.e("--","hangup-2");
                }

                //自动清理
                if (chat_second == 10){
                    clear(uid);
                }

                //对话到时
                int n = seconds - chat_second;
                MyLog.show("seconds:"+seconds+"-chat_second:"+chat_second+"-n="+n+"-role="+role);
                if (n<=120 && n <= 0 &&  role.equals("a") ){
                    Act(uid,"hangup");
                    Log.e("--","hangup-3-seconds:"+seconds+"-chat_second:"+chat_second);
                }

            }

            //对方邀请对话
            if (state.equals("wait2")){
                // Uses the local snapshot of state, so this event is still posted on the tick that
                // removed the record above.
                String str = "{'type':'msg-time','uid':'"+uid+"',";
                str = str + "'state':'"+state+"',";
                str = str + "'chat_second':'"+chat_second+"',";
                str = str + "'second':'"+second+"'";
                str = str + "}";
                EventBus.getDefault().post(str);
            }

        }


    }
    /**
     * Time of the last accepted add call, shared across all uids.
     */
    long t = 0;
    /**
     * Tick count at which a chatting record is hung up.
     */
    int max_free_second = 120;

    //编辑或添加
    public void add(String uid,String state,int second,int second2,String role){
        //防止同时点击，生成2个
        long t2 = System.currentTimeMillis()  ;
        // With t at 5000, a call at 5600 returns at once, while a call at 6000 goes through and
        // sets t to 6000.
        if (t2 - t < 1000){
            return;
        }
        t = t2;


        MyLog.show("yuntime:"+System.currentTimeMillis() );
        // A new record starts with second 0, chat_second from second and seconds from second2; an
        // existing record gets only its state and chat_second replaced. Either way the timer is
        // restarted.
        if (!map.containsKey(uid)){
            Time time = new Time(uid,state,0,second,second2,role);
            map.put(uid,time);
            StartTime();
        }else {
            Time time = map.get(uid);
            time.state = state;
            time.chat_second = second;
            StartTime();
        }
    }



    /**
     * Registers an incoming invitation as "wait2" with seconds 9999; for an existing record it
     * only resets second to 0, restarting its 60-tick window.
     */
    public void add(String uid){
        if (!map.containsKey(uid)){
            Time time = new Time(uid,"wait2",0,0,9999,"");
            map.put(uid,time);
            StartTime();
        }else {
            Time time = map.get(uid);
            time.second = 0;
            StartTime();
        }

    }


    //编辑
    public void change(String uid,String state,int second,int second2,int seconds,String role){
        // Replaces the whole record, unlike add, and does not start the timer.
        Time time = new Time(uid,state,second,second2,seconds,role);
        map.put(uid,time);
    }


    //接口部分
    public String getState(String uid){
        String state = "";
        if (!map.containsKey(uid)){
            return "";
        }else {
            Time time = map.get(uid);
            state = time.state;
            return state;

        }
    }

    public String getStateText(String uid){
        String state = "";
        if (!map.containsKey(uid)){
            return "";
        }else {
            Time time = map.get(uid);


            state = time.state;
            if (state.equals("wait")){
                // Remaining wait out of 60 ticks, clamped at 0; for example, second 45 shows 15.
                int second = 60 - time.second;
                if (second < 0){
                    second = 0;
                }
                state = "等待对方回复(" +second+")";
            }
            if (state.equals("wait2")){
                state = "邀请你对话";
            }
            if (state.equals("chatting")){
                int second = time. chat_second;
                // Formats chat time as mm:ss with zero padding; chat_second 125 gives "02:05", and
                // 6000 gives "100:00".
                int second2 = second / 60;
                int second3 = second % 60;
                String str = "" + second2;
                if (second2 < 10){
                    str = "0" + second2;
                }
                String str2 = "" + second3;
                if (second3 < 10){
                    str2 = "0" + second3;
                }
                state = "正在对话 "+str+":"+str2;
            }

            return state;

        }
    }

    public void setState(String uid,String state){
        // These setters ignore uids that have no record rather than creating one.
        Time time = map.get(uid);
        if (time != null) {
            time.state = state;
        }
    }

    public void setSecond(String uid,int second){
        Time time = map.get(uid);
        if (time != null) {
            time.second = second;
        }
    }

    public void setSeconds(String uid,int seconds){
        Time time = map.get(uid);
        if (time != null){
            time.seconds = seconds;
        }
    }

    public void setChatSecond(String uid,int second){
        Time time = map.get(uid);
        if (time != null) {
            time.chat_second = second;
        }
    }



    //单例模式
    public static MsgTime getInstance(Context context){
        if (instance == null){
            synchronized (MsgTime.class){
                instance = new MsgTime(context);
            }
        }
        return instance;
    }

    public MsgTime(Context context){
        this.context = context;
        user = new User(context);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again and a TimerTask cannot be scheduled twice,
     * so StopTime discards both and new ones are built on each call; the first tick comes after 10
     * ms and then every 1000 ms.
     */
    public void StartTime(){
        StopTime();
        if (timer == null) timer = new Timer();
        if ( task == null){
            task = new TimerTask() {
                public void run() {
                    // The TimerTask runs on the Timer's own thread; posting TIME moves the tick
                    // onto the handler's thread.
                    handler.sendEmptyMessage(TIME);
                }
            };
        }

        if (timer != null && task != null){
            timer.schedule(task,10,1000);
        }
    }
    public void StopTime(){
        if (timer !=null){
            timer.cancel();
            timer = null;
        }
        if (task != null){
            task.cancel();
            task = null;
        }
    }
    static final int TIME = 1;
    static final int ACT = 2;
    static final int FILE = 3;
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME:
                    Time();
                    break;
                case ACT:
                    // ACT and FILE carry the reply in msg.obj and store it in the shared response
                    // field before parsing.
                    response = (String) msg.obj;
                    Act2();
                    break;
                case FILE:
                    response = (String) msg.obj;
                    getFile2();
                    break;
            }
        }
    };


    public void log(String str){
        Log.e("--","msgtime:"+str);
    }




    /**
     * Ids come from the MsgTools singleton counter, which other callers of getMsgID share.
     */
    public String CreateMsgId(){
        return MsgTools.getInstance(context).getMsgID();
    }









    String content2;
    public void Act(final String uid2,final String act){
        // Maps the three known acts to their labels in content2; any other act string is kept as
        // is.
        content2 = act;
        if (act.equals("hangup")){
            content2 = "[对话结束]";
        }
        if (act.equals("cancel")){
            content2 = "[对话取消]";
        }
        if (act.equals("refuse")){
            content2 = "[对话拒绝]";
        }

        final String id = CreateMsgId();
        try {
            new Thread(){
                public void run(){
                    // Sends the current user's uid, the peer uid2, the act and the new message id
                    // as query parameters.
                    String url = context.getString(R.string.server)+"msg/act.jsp?uid="+user.getUID2()+
                            "&uid2="+uid2+"&act="+act+"&id="+id+
                            "&version_code="+user.getVersionCode();
                    String reply = myURL.get(url);
                    Log.e("-","act:"+url);
                    log(url);

                    // An "error" reply from myURL.get posts -1; any other reply goes to Act2 via
                    // ACT.
                    if (reply.equals("error")){
                        handler.sendEmptyMessage(-1);
                    }else {
                        handler.obtainMessage(ACT, reply).sendToTarget();
                    }
                }
            }.start();
        }catch (Exception e){
            MyToast.show(context, "Reply-Error:" + e.toString() );
        }
    }

    public void Act2(){
        MyLog.show("对方消息：Act2");
        try {
            JSONObject json = new JSONObject(response);
            final String uid = json.getString("uid");
            final String uid2 = json.getString("uid2");
            String act = json.getString("act");

            // Removes the record keyed by the reply's uid2; for other acts the record stays, and
            // only the notification and the event follow.
            if (act.equals("cancel") || act.equals("hangup") ||act.equals("refuse")){
                log("------remove:"+uid2);
                map.remove(uid2);
            }

            String msg = "";
            if (act.equals("hangup")){
                msg = "[对话结束]";
            }
            if (act.equals("cancel")){
                msg = "[对话取消]";
            }

            if (act.equals("refuse")){
                msg = "[对话拒绝]";
            }


            //会话列表消息
            String url = "com.ralvatia.MsgActivity"+"?uid="+uid;
            // ref joins both uids and the current time in milliseconds.
            String ref = uid+uid2+System.currentTimeMillis()+"";
            // nick and head are null until getFile2 has stored them.
            Notify.getInstance(context).send(uid,uid2,nick,
                    head,"chat",msg,url,ref);


            //页面消息
            String str = "{'type':'msg-time-act','act':'"+act+"'";
            str = str + "}";
            EventBus.getDefault().post(str);




        }catch (JSONException e){
            MyLog.show("对方消息：Error"+e.toString());
        }
    }





    //通用部分
    public void remove(String uid){
        map.remove(uid);
    }

    public void check(Map<String,String> map_uid){

        // Drops every record whose uid is not a key of map_uid, then loads the profile if it is
        // still missing.
        for ( String uid : map.keySet()) {
            if (!map_uid.containsKey(uid)){
                map.remove(uid);
            }
        }

        //判断昵称头像
        checkNick();

    }


    public void checkNick(){
        // Fetches the profile only while nick is null; a failed parse in getFile2 leaves it null,
        // so the next check tries again.
        if (nick == null){
            getFile();
        }
    }

    public void clear(String uid){
        // Hangs up each other peer in "chatting"; the peer named by uid is skipped.
        for( String uid2 : map.keySet()){
            if (!uid2.equals(uid)){
                Time time = map.get(uid2);
                if (time.state.equals("chatting")){
                    Log.e("--","hangup-1");
                    Act(uid2,"hangup");
                }
            }
        }
    }



    //昵称头像
    public void getFile(){
        new Thread(){
            public void run(){

                // Requests profile info for the current user; the reply comes back through FILE to
                // getFile2.
                String url = context.getString(R.string.server) + "user/info.jsp?uid=" +user.getUID2();
                log(url);
                String reply = myURL.get(url);
                if (reply.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.obtainMessage(FILE, reply).sendToTarget();
                }
            }
        }.start();
    }
    public void getFile2(){
        try {
            JSONObject json2 = new JSONObject(response);
            String nick2 = json2.getString("nick");
            String head2 = json2.getString("head");

            // Written through getInstance so the values land on the shared singleton; a
            // JSONException leaves both fields unchanged.
            getInstance(context).nick = nick2;
            getInstance(context).head = head2;

        }catch (JSONException e){

        }
    }

}
