/*
 * Processes every payload the MQTT client receives. Msg drops it while the answer or voice-add
 * screen is on top, plays a sound for master: messages, and sends anything under 30 characters as
 * a signal code to EventBus and ChatService. Longer payloads are parsed as JSON and routed by
 * type: chat messages, incoming calls, voice checks, recalls, login checks and cancel. The
 * lost_num cookie counts connection losses that Mqtt reports through LostAdd.
 */
package com.calnozo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.chat.ChatService;
import com.chat.Log2;
import com.ralvatia.MsgNotice;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;
import tools.Refresh;
import tools.Ring;
import tools.User;
import tools.Vibrate;

public class MqttUtils {
    public boolean service = false;
    private static MqttUtils instance;
    private Vibrator vibrator;
    Context context;
    User user;
    private static final String mWakeLockName = "likeliao:wakelock";
    private PowerManager.WakeLock wakeLock = null;
    private MqttUtils(Context c) {
        super();
        this.context = c;
        user = new User(c);
    }

    public synchronized void acquireWakeLock() {
        releaseWakeLock();
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mWakeLockName);
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    public synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The count is stored as decimal text; a missing cookie counts as 0, so the first loss stores
     * "1".
     */
    public void LostAdd()
    {
        String lost_num = user.getCookie("lost_num");

        if(lost_num == null)
        {
            lost_num = "0";
        }

        user.setCookie("lost_num", (Integer.parseInt(lost_num)+1)+"");

    }
    public void LostShow()
    {
        MyToast.show(context, user.getCookie2("lost_num"));
    }
    public void LostClear()
    {
        // Clearing the cookie makes the next LostAdd start again at 1.
        user.setCookie("lost_num", null);
    }
    public void Start_ChatService(Bundle m)
    {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtras(m);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    /**
     * Optional call settings copied from a call message into the ChatService bundle; any name
     * absent from the JSON is skipped.
     */
    String[] params = {"callid","room_id","seconds","nick","head","comment_second","mqtt_server","room_server","room_server2","pcm","pcm_server","endpoint",
    "bucket_record","pcm_fast_interal","pcm_fast_total","pcm_interal","pcm_total","pcm_data","always_record","pcm_mode","pcm_equal_interal","pcm_equal_minute_act","audioJitterBufferMaxPackets","audioJitterBufferFastAccelerate","iceTransportsType","transport","BitRate","SimpleRate","SampleRate","mysdp","volume","volume2","useOpenSLES","disableBuildInAEC","disableBuildInAGC","disableBuildInNS"};
    /**
     * Returns the class name of the top activity of the most recent task, or an empty string when
     * any exception occurs or nothing is found.
     */
    private String TopActivity()
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentName = null;

        try {
            componentName = am.getRunningTasks(1).get(0).topActivity;
        }catch (Exception e)
        {

        }
        if(componentName != null ) {
            return componentName.getClassName();
        }else {
            return "";
        }
    }


    //处理收到的消息
    public void Msg(String message)
    {

        Log.e("【收到消息】",message);
        MqttLog.getInstance(context).log("[msg]"+message);

        // test plays the success sound and then goes on through the checks below like any short
        // signal code.
        if(message.equals("test"))
        {//测试网络
            Play.getInstance(context).play(R.raw.success);
        }

        String top = TopActivity();
        if(top.equals("com.jalvinor.qingsu.AnswerActivity") || top.equals("com.jalvinor.qingsu.VoiceAddActivity"))
        {
            return;//聊天状态不作处理
        }

        if (message.indexOf("master:") != -1) {
            Play.getInstance(context).playSound(R.raw.msg);
            return;
        }

        log("【收到消息】"+message);

        if(message.equals("refresh"))
        {
            Refresh.getInstance(context).New();
        }


        // Short payloads are signal codes, not JSON. call-cancel, at 11 characters, is posted on
        // EventBus, stops the ring and is sent to ChatService with act signal. Anything of 30 or
        // more characters falls through to JSON parsing.
        if(message.length() < 30)
        {
            EventBus.getDefault().post(message);


            if(message.equals("call-cancel"))
            {
                RingStop();
            }

            Intent intent = new Intent(context, ChatService.class);
            Bundle m = new Bundle();
            m.putString("act", "signal");
            m.putString("code", message);
            intent.putExtras(m);
            context.startService(intent);
            return;
        }
        try
        {

            JSONObject data = new JSONObject(message);
            String type = data.getString("type");

            // Chat messages are handed to com.ralvatia.MqttUtils.Receive, and Msg returns here.
            if(type.equals("msg"))
            {
                com.ralvatia.MqttUtils.getInstance(context).Receive(message);
                return;
            }

            // For an incoming call, it wakes the screen, sends call-ring three times to the
            // caller's topic, shows a call notice and starts ChatService with the caller's uid,
            // nick and head plus whatever params are present. A missing uid, nick or head throws
            // and drops the call after the screen wakes.
            if(type.equals("call"))
            {
                Log2.e("Mqtt","[called]"+message);

                wakeUpAndUnlock();

                String uid = data.getString("uid");
                String nick = data.getString("nick");
                String head = data.getString("head");
                Mqtt.getInstance(context).publish(uid, "call-ring");
                Mqtt.getInstance(context).publish(uid, "call-ring");
                Mqtt.getInstance(context).publish(uid, "call-ring");
                MsgNotice.getInstance(context).showCall(head,nick,"邀请您语音通话 点击接听");
                Bundle m = new Bundle();
                m.putString("act", "call");
                m.putString("uid2", uid);
                m.putString("role", "called");
                m.putString("nick2", nick);
                m.putString("head2", head);
                for(int i=0;i<params.length;i++)
                {
                    String name = params[i];
                    if( data.has(name))
                    {
                        String value = data.getString(name);
                        m.putString(name, value);
                    }
                }

                Start_ChatService(m);
            }
            // voice-check and voice-check2 are handled the same way: posted on EventBus and passed
            // whole to ChatService with act check.
            if(type.equals("voice-check"))
            {
                EventBus.getDefault().post(message);
                Intent intent = new Intent(context, ChatService.class);
                Bundle m = new Bundle();
                m.putString("act", "check");
                m.putString("content", message);
                intent.putExtras(m);
                context.startService(intent);
            }
            if(type.equals("voice-check2"))
            {
                EventBus.getDefault().post(message);
                Intent intent = new Intent(context, ChatService.class);
                Bundle m = new Bundle();
                m.putString("act", "check");
                m.putString("content", message);
                intent.putExtras(m);
                context.startService(intent);
            }
            if(type.equals("recall"))
            {
                EventBus.getDefault().post(message);

                Intent intent = new Intent(context, ChatService.class);
                Bundle m = new Bundle();
                m.putString("act", "recall2");
                // callid defaults to an empty string, but room_id is required; without it
                // getString throws after the EventBus post.
                m.putString("callid", data.has("callid") ? data.getString("callid"):"");
                m.putString("room_id", data.getString("room_id"));
                intent.putExtras(m);
                context.startService(intent);
            }
            if(type.equals("check_mqtt")) {
                // Check.check compares key_mqtt with this device's id and logs out on a mismatch.
                Check.check(context, message);
                EventBus.getDefault().post(message);
            }
            if(type.equals("msg")) {
                EventBus.getDefault().post(message);
            }

            if(type.equals("cancel"))
            {
                // cancel stops the ring, sound and vibration directly, while call-cancel goes
                // through the ring-stop broadcast.
                Ring.getInstance(context).Stop();
                Play.getInstance(context).stop();
                Vibrate.getInstance(context).Stop();
            }
        }catch (JSONException e)
        {
            // Payloads of 30 or more characters that are not JSON, or that lack type, end here and
            // are only logged.
            Log.e("----------","like-error"+e.toString());
        }
    }

    public void VibrateMsg() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] patter = {0, 500, 500, 500};
        v.vibrate(patter, -1);
    }


    public void wakeUp() {
        String SCREEN_BRIGHT_WAKE_LOCK = "likeliao:bright";
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {

            PowerManager.WakeLock screenBrightWl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), SCREEN_BRIGHT_WAKE_LOCK);

            screenBrightWl.acquire(10000);
            screenBrightWl.release();
        }

    }
    public void wakeUpAndUnlock() {
        String SCREEN_BRIGHT_WAKE_LOCK = "likeliao:bright";
        PowerManager  pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //屏幕解锁
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), SCREEN_BRIGHT_WAKE_LOCK);
        wl.setReferenceCounted(false);
        //点亮屏幕
        wl.acquire(10000);
        //释放
        wl.release();
        //得到键盘锁管理器
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //禁用显示键盘锁定
        kl.disableKeyguard();
        // Enabled again at once, so the lock screen stays.
        kl.reenableKeyguard();
    }

    /**
     * The first caller's context is kept for the life of the process; later calls ignore c.
     */
    public static MqttUtils getInstance(Context c) {
        if (instance == null) {

            synchronized (MqttUtils.class) {
                instance = new MqttUtils(c);
            }

        }

        return instance;
    }

    public void RingStop()
    {
        // The broadcast names MyBroadcastReceiver explicitly, so only that receiver gets
        // ring-stop.
        Intent intent = new Intent(new Intent(context, MyBroadcastReceiver.class));
        intent.setAction("ring-stop");
        context.sendBroadcast(intent);
    }
    /**
     * Empty, so the log call in Msg has no effect.
     */
    public void log(String m)
    {
    }

}
