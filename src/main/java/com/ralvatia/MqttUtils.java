/*
 * Turns each incoming push message, a JSON string handed to Receive, into device feedback and app
 * events. It wakes the screen, drops ids it has already seen, and branches on the act field. For
 * chat, comment, question and visit acts it stores the data payload through User cookies and
 * vibrates or plays sounds according to stored settings. It then shows a system banner through
 * MsgNotice when the app is in the background, or posts single-quoted JSON strings on the default
 * EventBus for foreground screens. Read, delete and typing-state acts only post events, and one
 * shared instance keeps the seen-id history between messages.
 */
package com.ralvatia;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.calnozo.Play;
import com.belvelor.TalkNotify;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;
import tools.Vibrate;

public class MqttUtils {
    private static final String mWakeLockName = "yunqingsu:msg";
    private PowerManager.WakeLock wakeLock = null;
    Map<String, String> map = new HashMap<String, String>();
    /** 单例 */
    public static MqttUtils instance;
    User user;
    String uid;
    String uid2;
    Context context;

    /**
     * Oldest first; Notify both reads it and bounds its size.
     */
    ArrayList<String> array = new ArrayList<>(); //消息记录
    /**
     * Returns true when id is not in the history yet and records it, or false for a repeat, which
     * makes Receive skip every feedback step. The history is trimmed before the append, and only
     * once size has reached 100: the size-10 oldest entries are removed, so 100 entries shrink to
     * 10 and the new id becomes the eleventh.
     */
    public boolean Notify(String id){

        boolean b = true;
        int size = array.size() ;
        for(int i=0;i<size;i++){
            if(array.get(i).equals(id)){
               b=false;
            }
        }

        Log.e("--","size:"+size);
        if(size>=100){
            for(int i=0;i<size-10;i++){
                array.remove(0);
            }
        }

        if(b == true){ array.add(id);}

        return b;
    }

    /**
     * Builds the instance on the first call only; later calls return it and ignore their context,
     * so the first context passed serves all system-service and cookie lookups.
     */
    public static MqttUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttUtils.class) {
                instance = new MqttUtils(context);
            }
        }
        return instance;
    }

    Vibrator vibrator;

    /**
     * Reads the user id and the vibrator service once; this Vibrator is the one VibrateStop
     * cancels.
     */
    public MqttUtils(Context context) {
        this.context = context;
        user = new User(context);
        uid = user.getUID2();
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void VibrateStop(){
        if(vibrator!=null) {
            vibrator .cancel();
        }
    }

    public void addMap(String key,String data){
        map.put(key,data);
    }


    /**
     * True when the top activity of the most recent task has a class name containing MsgActivity.
     * Any failure, such as an empty task list, yields false, so Receive then treats the message
     * screen as closed.
     */
    private boolean isMsgActivityOpen(){
        boolean b = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            String currentActivityName = cn.getClassName();
            if (currentActivityName.contains("MsgActivity")) {
                b = true;
            }
        }catch (Exception e){}


        return b;
    }

    /**
     * The id and act fields are read with getString, so a message missing either one, or one that
     * fails to parse, ends silently in the catch below. The sender, nick, head, content and data
     * fields default to empty strings. Every message passes through Notify once, but only the msg,
     * talk, ask and visit branches consult the result.
     */
    public void Receive(String s) {


        // Runs before parsing, so the screen wakes for every delivery, including repeats and
        // malformed ones.
        wakeUpAndUnlock();
// True only when this package's process has foreground importance; below it chooses between the
// system banner and the in-app EventBus notice.
boolean flay = isForeground(context); //Activity界面是否最小化



        String act ="";
        try {
            JSONObject json = new JSONObject(s); //消息结构
            String id = json.getString("id"); //消息id

            String o_uid = "";
            if(json.has("sender")) {
                o_uid  = json.getString("sender"); //对方ID
            }
            String onick="";
            if(json.has("nick")) {
                onick = json.getString("nick");//昵称
            }

            String ohead = "";
            if(json.has("head")) {
                ohead = json.getString("head");//头像
            }
            String ocontent = "";
            if(json.has("content")) {
                ocontent = json.getString("content");
            }

            act = json.getString("act");  //活动
            String data = "";
            if(json.has("data")) {
                data = json.getString("data");
            }

            MyLog.show("test:"+ocontent);
             // UTF-8 URL decoding turns a%20b or a+b into a b; a malformed escape raises
             // IllegalArgumentException and the text is kept as received.
             try { ocontent =  URLDecoder.decode(ocontent,"utf-8"); } catch (IllegalArgumentException e) {}
            // notify_msg and notify_visit pick the sound source: sys plays Ring, app plays a
            // bundled raw sound, and any other value plays nothing. The remaining two settings are
            // compared with yes.
            String voice = user.getCookie2("notify_msg");
            String notify_visit = user.getCookie2("notify_visit");
            String notify_vibrate = user.getCookie2("notify_vibrate");

            String notify_banner = user.getCookie2("notify_banner");

            boolean switch_msg = true;
            switch_msg = Notify(id);

            if(act.equals("msg")) {
                if(switch_msg==true) {
                    MyLog.show("对方消息Recerive:"+s);
                    // data is required for this act; if it is absent, the JSONException ends the
                    // branch after Notify has already recorded the id.
                    String notice_data = json.getString("data");
                    user.setCookie("notice_data",notice_data);
                    // The new_msg flag is set only while the message screen is not on top.
                    if(!isMsgActivityOpen()) {
                        user.setCookie("new_msg", "yes"); //保存本次消息
                    }
                    String onick2 =  onick+ "";
                    MyLog.show("震动:"+notify_vibrate);
                    if(notify_vibrate.equals("yes")) {
                        Vibrate.getInstance(context).msg();
                    };
                    //不是消息界面或者界面最小化


                    if(isMsgActivityOpen()==false||flay==false) {
                        if(voice.equals("sys")) { Ring.msg(context);}
                        if(voice.equals("app")) { Play.getInstance(context).play(R.raw.msg);}
                    }
                    // Together with the block above, a chat message plays a sound in every case
                    // except a foreground app with the message screen on top whose
                    // MsgActivity.uid2 equals the sender.
                    if (isMsgActivityOpen()==true && flay==true) { //消息界面播放声音
                        if(!o_uid.equals(MsgActivity.uid2)) {
                            if(voice.equals("sys")) { Ring.msg(context);}
                            if(voice.equals("app")) { Play.getInstance(context).play(R.raw.msg);}
                        }
                    }

                    // The system banner is only for the background case, and it needs both the
                    // banner setting and non-empty text.
                    if(!flay) {
                        if(notify_banner.equals("yes")) {
                            if(!ocontent.equals("")) {
                                MsgNotice.getInstance(context).show(o_uid, ohead, onick2, ocontent);
                            }
                        }
                    }

                    // Each value goes through esc so that a quote inside a nickname or message
                    // cannot close its single-quoted string.
                    String j ="{"+  "'type':'msg'," + "'act':'notify'," + "'item':'msg'," ;
                    j = j +"'uid':'"+esc(o_uid)+"',";
                    j = j + "'head':'"+ esc(ohead)+"',";
                    j= j + "'title':'"+ esc(onick2)+"',";
                    j= j + "'content':'"+ esc(ocontent)+"'";
                    j = j +"}";

                    //通知
                    int a = data.indexOf("UserCommentActivity");
                    // c1 marks messages whose data mentions UserCommentActivity; they get the
                    // in-app notice even while the message screen is on top.
                    boolean c1 =false;
                    if(a!=-1) {
                        c1=true;
                    }

                    // The in-app notice needs a foreground app, the banner setting set to yes, and
                    // either the message screen not on top or a c1 message.
                    if (notify_banner.equals("yes")) {
                        //同一个聊天界面：不通知
                        if (flay == true&&switch_msg==true) {
                            if(isMsgActivityOpen() == false || c1 == true) {
                                EventBus.getDefault().post(j);
                            }
                        }
                    }

                    //刷新列表
                    String j2 ="{"+"'uid':'"+esc(o_uid)+"',";
                    j2 = j2+"'type':'refresh'";
                    j2 = j2+"}";
                    // The list refresh is posted for every new chat message, whatever the notice
                    // settings are.
                    EventBus.getDefault().post(j2);

                    Log.e("--","msg--"+j2);
                }
            }

            // Comment act: the refresh is posted first, then it vibrates and plays ask_msg without
            // checking the vibrate or sound settings. The banner and in-app notice follow the same
            // foreground split as chat, and talk_id is optional.
            if(act.equals("talk")) { //评论消息刷新
                if(switch_msg==true) {
                    String j2 ="{"+"'uid':'"+esc(o_uid)+"',";
                    j2 = j2+"'type':'refresh'";
                    j2 = j2+"}";
                    EventBus.getDefault().post(j2);

                    //系统通知提醒
                    String notice_data = json.getString("data");
                    user.setCookie("notice_data",notice_data);
                    String onick2 =  onick+ " ";
                    String talk_id = "";
                    if (json.has("talk_id")) {
                        talk_id = json.getString("talk_id");
                    }
                    Vibrate.getInstance(context).msg();
                    Play.getInstance(context).play(R.raw.ask_msg);

                    if(flay==false) {
                        if(notify_banner.equals("yes")) {
                            if (!ocontent.equals("")) {
                                MsgNotice.getInstance(context).show(o_uid, ohead, onick2, ocontent);
                            }
                        }
                    }
                    //网页通知
                    String j ="{";
                    j = j + "'type':'msg',";
                    j = j + "'act':'notify',";
                    j = j + "'item':'talk',";
                    j = j + "'talk_id':'"+esc(talk_id)+"',";
                    j = j + "'uid':'"+esc(o_uid)+"',";
                    j = j + "'head':'"+ esc(ohead)+"',";
                    j = j + "'title':'"+ esc(onick2)+"',";
                    j = j + "'content':'"+ esc(ocontent)+"'";
                    j = j +"}";
                    if(flay==true&&switch_msg==true) {
                        if(notify_banner.equals("yes")) {
                            EventBus.getDefault().post(j);
                        }
                    }
                }
            }

            // Question act: uid, talk_id and data are all required, so a missing one aborts the
            // branch. Their values form a query string such as uid=7&talk_id=42&state=notify for
            // TalkNotify, and two sounds are queued through Play.plays.
            if(act.equals("ask")) { //答问消息刷新

                //系统通知提醒
                if(switch_msg==true) {

                    user.setCookie("notice_data", json.getString("data"));


                    //通知 -----------------------+
                    MyLog.show("notice_data:"+ json.getString("data"));
                    String tid = "uid="+json.getString("uid")+"&talk_id="+json.getString("talk_id")+"&state=notify";
                    TalkNotify.getInstance(context).add(tid);
                    MyLog.show(tid);

                    //通知 -----------------------+

                    String onick2= onick+ " ";
                    Vibrate.getInstance(context).msg();
                    //问答音效
                    int[] ii = {R.raw.ask_msg,R.raw.ask};
                    Play.getInstance(context).plays(ii);

                    if(flay==false) {
                        if(notify_banner.equals("yes")) {
                            if (!ocontent.equals("")) {
                                MsgNotice.getInstance(context).show(o_uid, ohead, onick2, ocontent);
                            }
                        }
                    }
                    //网页通知
                    String j ="{";
                    j = j + "'type':'msg',";
                    j = j + "'act':'notify',";
                    j = j + "'item':'ask',";
                    j = j + "'uid':'"+esc(o_uid)+"',";
                    j = j + "'head':'"+ esc(ohead)+"',";
                    j = j + "'title':'"+ esc(onick2)+"',";
                    j = j + "'content':'"+ esc(ocontent)+"'";
                    j = j +"}";
                    if(flay==true&&switch_msg==true){
                        if(notify_banner.equals("yes")) {
                            EventBus.getDefault().post(j);
                        }
                    }
                }
            }

            // Visit act: vibration follows notify_vibrate, and the sound follows notify_visit
            // instead of notify_msg.
            if(act.equals("visit")) { //其它操作消息刷新
                if(switch_msg==true) {

                    user.setCookie("notice_data", json.getString("data"));
                    String onick2 = onick + " ";
                    if (notify_vibrate.equals("yes")) {
                        Vibrate.getInstance(context).msg();
                    }
                    if (notify_visit.equals("sys")) {
                        Ring.msg(context);
                    }
                    if (notify_visit.equals("app")) {
                        Play.getInstance(context).play(R.raw.visit);
                    }
                    if (flay == false) {
                        if(notify_banner.equals("yes")) {
                            if (!ocontent.equals("")) {
                                MsgNotice.getInstance(context).show(o_uid, ohead, onick2, ocontent);
                            }
                        }
                    }
                    //网页通知
                    String p = "{";
                    p = p + "'type':'msg',";
                    p = p + "'act':'notify',";
                    p = p + "'item':'visit',";
                    p = p + "'uid':'" + esc(o_uid) + "',";
                    p = p + "'head':'" + esc(ohead) + "',";
                    p = p + "'title':'" + esc(onick2) + "',";
                    p = p + "'content':'" + esc(ocontent) + "'";
                    p = p + "}";
                    if (flay == true&&switch_msg==true) {
                        if(notify_banner.equals("yes")) {
                            EventBus.getDefault().post(p);
                        }
                    }
                }
            }


            // Read, back and typing-state acts ignore the Notify result and post on every
            // delivery. They carry the sender id and, for read and back, the message id.
            if(act.equals("read")) { //已读
                String j ="{"+"'uid':'"+esc(o_uid)+"',";
                j = j+"'type':'read',";
                j = j+"'id':'"+esc(id)+"'";
                j = j+"}";
                EventBus.getDefault().post(j);

                MyLog.show("myread:"+j);
            }
            if(act.equals("back")) { //删除
                String j ="{"+"'uid':'"+esc(o_uid)+"',";
                j = j+"'type':'back',";
                j = j+"'id':'"+esc(id)+"'";
                j = j+"}";
                EventBus.getDefault().post(j);
            }
            if(act.equals("show-inputting")) { //正在输入
                String j ="{"+"'type':'show-inputting','uid':'"+esc(o_uid)+"'";
                j = j+"}";
                EventBus.getDefault().post(j);
            }
            if(act.equals("show-speaking")) { //正在输出
                String j ="{"+"'type':'show-speaking','uid':'"+esc(o_uid)+"'";
                j = j+"}";
                EventBus.getDefault().post(j);
            }
            if(act.equals("show-listening")) { //正在聆听
                String j ="{"+"'type':'show-listening','uid':'"+esc(o_uid)+"'";
                j = j+"}";
                EventBus.getDefault().post(j);
            }

        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * JSONObject.quote escapes backslashes, double quotes and control characters and wraps the
     * result in double quotes. The substring strips those outer quotes, and single quotes are then
     * escaped. For example, it's is quoted to "it's", stripped to it's and returned as it\'s.
     */
    public static String esc(String s) {
        String q = JSONObject.quote(s);
        return q.substring(1, q.length() - 1).replace("'", "\\'");
    }

    /**
     * Looks for a running process named after this package with importance 100, the
     * RunningAppProcessInfo.IMPORTANCE_FOREGROUND value. A null context or no match gives false.
     */
    public boolean isForeground(Context context) {
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.processName.equals(context.getPackageName()) && process.importance == 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is not
     * reference counted, so the single release frees it at once, and the 10 s timeout is only a
     * bound. A fresh KeyguardLock is made on each call and left enabled, so the lock screen stays.
     */
    public void wakeUpAndUnlock(){

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, mWakeLockName);
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(10000);
        mWakeLock.release();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        kl.disableKeyguard();
        kl.reenableKeyguard();
    }

    public Handler handler2;
    /** 封装倒计时 */
    public void Run(Runnable run,long time){
        // Removing the same Runnable first means a repeat call restarts its countdown instead of
        // queuing a second run; time is in milliseconds.
        if(this.handler2!=null){
            handler2.removeCallbacks(run);
        }
        Handler h = getHandler();
        h.postDelayed(run,time);
    }

    /** 获取主Handler */
    public Handler getHandler() {
        // The no-argument Handler constructor binds to the Looper of whichever thread calls this
        // first, so that thread must have a Looper, and later posts run on it.
        if (this.handler2 == null) {
            synchronized (Handler.class) {
                if (this.handler2 == null) {
                    this.handler2 = new Handler();
                }
            }
        }
        return this.handler2;
    }
}
