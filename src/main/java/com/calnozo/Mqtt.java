/*
 * Singleton wrapper around a Paho MqttClient that keeps one connection per logged-in user,
 * subscribed to "y" plus the user id. init builds the client from a server override or the
 * mqtt_server cookie, and check or check_no_music set the topic and start connect on a worker
 * thread. Paho callbacks and the connect outcome go as messages to handler. On success it
 * subscribes and publishes a login check; on a lost link or a failed connect it schedules
 * runnables that wake the screen and retry, with a refresh after repeated failures. The static
 * state is read so that no new connect starts while one is in progress.
 */
package com.calnozo;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.chat.ChatActivity;
import com.chat.ChatService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import tools.Refresh;
import tools.User;

public class Mqtt {
    private static Mqtt instance;

    private MqttClient client;
    private MqttConnectOptions options;

    private String host = "tcp://mqtt-a.example:1883";//可以是ip/域名
    private String userName = "user";
    private String passWord = "YOUR_MQTT_PASSWORD";

    /**
     * Stays "0" until check or check_no_music sets it to "y" plus the uid, so uid 42 gives y42.
     */
    public String topic = "0";
    /**
     * Override set by CheckServer and CheckServerUserCall; when it is non-null, init uses it
     * instead of the mqtt_server cookie.
     */
    String server = null;
    /**
     * Last uid read by check, check_no_music or Reconnect; LoginCheck publishes to it, which is
     * this user's own topic.
     */
    String uid;
    private Vibrator vibrator;
    private static final String mWakeLockName = "likeliao:wakelock";
    private PowerManager.WakeLock wakeLock = null;
    Context context;
    User user;


    private Mqtt(Context c) {
        super();
        context = c.getApplicationContext();
        user = new User(c);

    }

    /**
     * Sends msm to "y"+to with QoS 2, not retained. If the client is missing or disconnected, it
     * calls check, waits, and tries once more; publish errors are ignored, so the caller gets no
     * signal that nothing was sent.
     */
    public void publish(String to, String msm) {
        String toTopic = "y"+to;
        if ((client != null)  && client.isConnected()) {

            try {
                client.publish(toTopic, msm.getBytes(), 2, false);
            } catch (MqttException e) {

            }

        }
        if ((client == null)  || !client.isConnected()) {
            check();//检查mqtt
            try {
                // Blocks the calling thread for 1500 ms to give the background connect started by
                // check time to finish; if it has not finished by then, the message is dropped.
                Thread.sleep(1500);
            } catch (InterruptedException e) {

            }
            if ((client != null)  && client.isConnected()) {

                try {
                    client.publish(toTopic, msm.getBytes(), 2, false);
                } catch (MqttException e) {

                }

            }
        }
    }

    /**
     * Releasing first means at most one partial lock is held; because it is not reference-counted,
     * one release frees it.
     */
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

    public void start() {
        init();
        startReconnect();
    }
    public void Refresh()
    {
        fail_num = 0;
        Refresh.getInstance(context).New();
    }
    /**
     * Needs a stored uid other than "0". It holds a wake lock, plays a sound and retries through
     * startReconnect, which only connects an existing, disconnected client.
     */
    public void Reconnect()
    {
        uid = user.getUID2();
        if(uid == null) {return;}
        if(uid.equals("0")) {return;}
        acquireWakeLock();
        Play.getInstance(context).play2();
        startReconnect();
    }
    public void RingStop()
    {
        Intent intent = new Intent(new Intent(context, MyBroadcastReceiver.class));
        intent.setAction("ring-stop");
        context.sendBroadcast(intent);
    }
    public void Start_ChatService(Bundle m)
    {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtras(m);
        // Android O and later restrict starting background services, so the foreground variant is
        // used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    public void Start_ChatActivity(Bundle m)
    {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtras(m);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public void Msg(String message)
    {
        MqttUtils.getInstance(context).Msg(message);
    }

    public void VibrateMsg() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] patter = {0, 500, 500, 500};
        v.vibrate(patter, -1);
    }


    /**
     * 断开重连
     */
    public void startReconnect() {
        // Nothing happens while client is null, so init must run first. The state test keeps a
        // second connect from starting while one is in flight.
        if((client != null) && !client.isConnected() && !state.equals("connect")) {
            connect();
        }
    }

    /**
     * Publishes this device's Android id as a check_mqtt message to the user's own topic. A device
     * subscribed there passes it to Check.check, which compares it with that device's own id. Does
     * nothing while disconnected.
     */
    public void LoginCheck() {
        if (client == null) {return;}
        if (!client.isConnected()) {return;}
        try {
            String aid = user.getAndroidId();
            if(aid == null) {aid = "";}
            String value = "{'type':'check_mqtt','key_mqtt':'"+ aid +"'}";
            publish(uid,value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void ConnectSuccess()
    {
        log("连接成功");
        fail_num = 0;
        Play.getInstance(context).Msg("success");
        try {
            // Clean session is set in init, so the broker keeps no subscription between
            // connections; it is made again on every successful connect.
            client.subscribe(topic, 1);
            releaseWakeLock();
            LoginCheck(); //检测是否被顶替
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    /**
     * Rebuilds the client only when the given server differs from the current host. The new client
     * is not connected here; a later check or startReconnect connects it.
     */
    public void CheckServer( String mqtt_server)
    {
        if(mqtt_server.equals(host)) {
        }else {
            toast("mqtt_server发生变化");
            close();
            // The cookie with the new server is still being written (Cookie queues its writes).
            server = mqtt_server;
            init();
        }
    }
    /**
     * Unlike CheckServer, this always closes and rebuilds, even when the server is unchanged.
     */
    public void CheckServerUserCall(String mqtt_server)
    {
            close();
            server = mqtt_server;
            init();
    }

    /**
     * The server is taken from the override, else the mqtt_server cookie, else a fallback; a value
     * shorter than 5 characters also falls back. Each call builds a new client, so callers that
     * replace a live one call close first, as CheckServer does.
     */
    public void init() {
        try
        {
            String mqtt_server = user.getCookie("mqtt_server");
            if(server != null) {mqtt_server = server;}
            if(mqtt_server == null) {mqtt_server = "tcp://mqtt-b.example:1883";};
            if(mqtt_server.length() < 5)
            {
                mqtt_server = "tcp://mqtt-b.example:1883";
            }
            host = mqtt_server;
            MqttLog.getInstance(context).log("[init]-host:"+host);
            Log.e("host-------------",host);
            // uid is not set yet when CheckServer runs init first.
            String id = "id_"+user.getUID2()+"_"+System.currentTimeMillis();
            client = new MqttClient(host, id, new MemoryPersistence());

            options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            options.setConnectionTimeout(5);
            options.setKeepAliveInterval(5);
            client.setCallback(new MqttCallback() {

                @Override
                public void connectionLost(Throwable cause) {

                    System.out.println("connectionLost----------");
                    // 失去连接，重连
                    Message message = new Message();
                    message.what = LOST;
                    message.obj = "lost:"+cause.toString();
                    handler.sendMessage(message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    System.out.println("deliveryComplete---------"
                            + token.isComplete());
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {

                    System.out.println("messageArrived----------");
                    Message m = new Message();
                    m.what = MSG;
                    m.obj = message.toString();
                    handler.sendMessage(m);

                }
            });

        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }
    static final int LOST = 0;
    static final int MSG = 1;
    static final int SUCCESS = 2;
    static final int FAIL = 3;
    public static String state = "";
    /**
     * state is set before the thread starts, so a check arriving meanwhile does not start a second
     * connect. client.connect blocks, so it runs on a new thread and reports SUCCESS or FAIL to
     * handler.
     */
    private void connect() {
            state = "connect";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.connect(options);
                        Message m = new Message();
                        m.what = SUCCESS;
                        handler.sendMessage(m);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message m = new Message();
                        m.what = FAIL;
                        m.obj = "fail:"+e.toString();
                        handler.sendMessage(m);
                    }
                }
            }).start();
    }

    /**
     * Counts the loss in the lost_num cookie, wakes the screen and calls check to reconnect. When
     * check has already started a connect, state is "connect" and Reconnect's startReconnect does
     * nothing.
     */
    Runnable runnable_lost = new Runnable() {
        @Override
        public void run() {

            MqttUtils.getInstance(context).LostAdd();
            Play.getInstance(context).Msg("lost");
            wakeUp();
            Play.getInstance(context).play2();
                check();
                Reconnect();
        }
    };
    /**
     * handler has already incremented fail_num. Failures 1 to 5 retry through Reconnect. On the
     * 6th, fail_num is 6, so Refresh resets it to 0 and check still starts a new connect.
     */
    Runnable runnable_fail = new Runnable() {
        @Override
        public void run() {
            Play.getInstance(context).Msg("fail");
            if(fail_num <=5)
            {
                Reconnect();
            }else {

                Refresh();
            }
            wakeUp();
            Play.getInstance(context).play2();
            check();

        }
    };


    // mqtt消息主体
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG:

                    String data = msg.obj.toString();
                    Msg(data);
                    break;
                case SUCCESS:
                    MqttLog.getInstance(context).log("[success]");
                    state = "success";
                    ConnectSuccess();
                    break;
                case LOST:
                    state = "lost";
                    log(msg.obj.toString()+topic);
                    toast(msg.obj.toString()+"--"+topic);
                    MqttLog.getInstance(context).log("[lost]"+msg.obj.toString()+"--"+topic);
                    // getHandler removes any pending lost or fail runnable first, so only the
                    // latest one runs; a lost link is retried after 100 ms.
                    getHandler().postDelayed(runnable_lost, 100);
                    break;
                case FAIL:
                    fail_num ++;
                    state = "fail";
                    MqttLog.getInstance(context).log("[fail]"+msg.obj.toString()+"--"+topic);
                    log(msg.obj.toString());
                    getHandler().postDelayed(runnable_fail, 3 * 1000);

                    break;
            }
        }
    };
    int fail_num = 0;
    public Handler handler2;
    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }
        handler2.removeCallbacks(runnable_lost);
        handler2.removeCallbacks(runnable_fail);
        return handler2;
    }




    /**
     * Only when the screen is off: the bright lock with ACQUIRE_CAUSES_WAKEUP wakes the device,
     * and it is released at once, so the 10-second timeout only caps the hold.
     */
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
     * The first call fixes the context; later calls ignore c and return the same instance.
     */
    public static Mqtt getInstance(Context c) {
        if (instance == null) {

            synchronized (Mqtt.class) {
                instance = new Mqtt(c);
            }

        }

        return instance;
    }

    /**
     * Disconnect and close each have their own try, so a failed disconnect still closes. client
     * becomes null, so the next check builds a new one through init.
     */
    public void close()
    {
        try {
            if (client != null) {
                if (client.isConnected()) {
                    client.disconnect();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        client = null;
    }
    /**
     * Returns whether the client is connected. When it is not, it starts a silent reconnect
     * through check_no_music before returning false.
     */
    public boolean isOK()
    {
        if ( client == null ) {
            check_no_music();
            return false;
        }
        if(!client.isConnected()) {
            check_no_music();
            return false;
        }

        return true;
    }
    public void check_no_music() {//检查链接并重连 不播报
        uid = user.getUID2();
        if(uid == null) {return;}
        if(uid.equals("0")) {return;}
        topic = "y"+uid;
        if( client == null ) {
            init();
        }
        if(( client != null ) && !client.isConnected() && !state.equals("connect")) {
            acquireWakeLock();
            connect();
        }
    }
    /**
     * Builds the client if it is missing, and connects when it is disconnected and no connect is
     * in progress; check_no_music does the same without the sound or log entry.
     */
    public void check() {//检查链接并重连
        uid = user.getUID2();
        if(uid == null) {return;}
        if(uid.equals("0")) {return;}
        topic = "y"+uid;
        MqttLog.getInstance(context).log("[check]"+topic);
        if( client == null ) {
            init();
        }
        if(( client != null ) && !client.isConnected() && !state.equals("connect")) {
            acquireWakeLock();
            Play.getInstance(context).play2();
            connect();
        }
    }
    public void toast(String m)  {
    }
    public void log(String m)
    {
    }

}
