package com.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.calnozo.Mqtt;
import com.ralvatia.MsgNotice;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import tools.MyLog;
import tools.Ring;
import tools.User;
import tools.Vibrate;

/**
 * The voice call, on either side. States: init, call-check (CallDialog), call (calling), ring
 * (the callee rings), chat, recall / wait (rejoining), finish.
 * Signals go to the other side over MQTT ("y"+uid2): call-ring (the callee's MqttUtils),
 * call-answer and call-refuse (callee), call-cancel (caller), hangup (either side). The screens
 * send their acts as the same act=signal codes; the role tells a local act from the other side's.
 * Every second the state goes out on EventBus as float_window; while talking, the call's
 * heartbeat (Reply, call_voice/reply.jsp) bills it and its "hangup" ends it.
 */
public class ChatService extends Service {

    public static String state = "init";
    /** The call now on, or the last one: the extras of its act=call start (uid2, role, nick2, head2, callid, seconds...). */
    public static Bundle call = new Bundle();
    public static int chat_second = 0;

    static final int NOTICE_ID = 10;
    static final String CHANNEL_ID = "10";
    /** Unanswered calls end after this; the heartbeat goes every REPLY_SECOND while talking. */
    static final int RING_SECOND = 60;
    static final int REPLY_SECOND = 10;

    User user;
    CallEngine engine = new CallEngine();
    Handler handler = new Handler();
    /** A call this service has taken and not yet ended; answered once it was. */
    boolean on = false, answered = false, invited = false;
    int ring_second = 0;
    String nick2 = "";

    Runnable tick = new Runnable() {
        public void run() {
            Tick();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        user = new User(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent == null ? null : intent.getStringExtra("act");
        MyLog.show("chat_service:" + act + " state:" + state);
        if (act == null) act = "";
        if (act.equals("time")) {
            nick2 = intent.getStringExtra("nick2");
            Notice(intent.getStringExtra("text"));
        }
        if (act.equals("call")) Call(intent.getExtras());
        if (act.equals("signal")) Signal(intent.getStringExtra("code"));
        if (act.equals("check")) Check(intent.getStringExtra("content"));
        if (act.equals("recall2")) Recall(intent.getStringExtra("room_id"));
        return START_NOT_STICKY;
    }

    String role() {
        return call.getString("role", "");
    }

    String callid() {
        return call.getString("callid", "");
    }

    public void Call(Bundle b) {
        // One call at a time: a second one while this is on is not taken.
        if (on) return;
        call = b;
        on = true;
        answered = false;
        invited = false;
        ring_second = 0;
        chat_second = 0;
        nick2 = call.getString("nick2", "");
        Wake.getInstance(this).WakeLockCall();
        if (role().equals("caller")) {
            state = "call";
            Ring.getInstance(this).Caller();
            Notice("正在呼叫");
        } else {
            state = "ring";
            Ring.getInstance(this).Called();
            Vibrate.getInstance(this).Start();
            Wake.getInstance(this).WakeLockRing();
            Notice("邀请您语音通话");
            Intent intent = new Intent(this, ChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        ChatBill.getInstance(this).log(callid(), state);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        Float();
    }

    public void Signal(String code) {
        // A late signal, or one of a call that is over: nothing to do. No stopSelf() here: it
        // would also stop a call whose start came in since (End stops the service once a call is over).
        if (!on) return;
        boolean caller = role().equals("caller");
        if (code.equals("call-ring") && caller && state.equals("call")) {
            state = "ring";
            Notice("等待接听");
            Float();
        }
        if (code.equals("call-answer") && !answered && (caller || state.equals("ring"))) {
            if (!caller) Send("call-answer");
            Answer();
        }
        if (code.equals("call-cancel")) End(caller ? "cancel" : null, null);
        if (code.equals("call-refuse")) End(caller ? null : "refuse", null);
        if (code.equals("hangup") || code.equals("hangup-callid")) End(answered ? "hangup" : caller ? "cancel" : "refuse", null);
    }

    void Answer() {
        answered = true;
        state = "chat";
        Ring.getInstance(this).Stop();
        Vibrate.getInstance(this).Stop();
        Wake.getInstance(this).releaseWakeLockRing();
        Wake.getInstance(this).WakeLockChat();
        MsgNotice.getInstance(this).clearCall();
        engine.join(call);
        ChatBill.getInstance(this).log(callid(), "chat");
        Reply("answer");
        Notice("通话中 " + Time(chat_second));
        Float();
    }

    void Tick() {
        if (!on) return;
        boolean caller = role().equals("caller");
        if (!answered) {
            ring_second++;
            // The server rings the callee once this side is connected to hear the answer.
            if (caller && !invited && Mqtt.getInstance(this).isOK()) {
                invited = true;
                Reply("call");
            }
            if (ring_second >= RING_SECOND) {
                End(caller ? "cancel" : null, null);
                return;
            }
        } else if (state.equals("chat")) {
            chat_second++;
            Notice("通话中 " + Time(chat_second));
            if (chat_second % REPLY_SECOND == 0) Reply("chat");
            // The caller's balance lasts this long.
            if (caller && chat_second >= Integer.parseInt(call.getString("seconds", "0"))) {
                End("hangup", null);
                return;
            }
        }
        Float();
        handler.postDelayed(tick, 1000);
    }

    /**
     * Ends the call once: tells the other side (who ignores it when already done), tells the
     * server what happened (report, or null when the other side's signal ended it), and opens the
     * end screen for a call that was answered.
     */
    void End(String report, Bundle check) {
        if (!on) return;
        on = false;
        handler.removeCallbacks(tick);
        Ring.getInstance(this).Stop();
        Vibrate.getInstance(this).Stop();
        Wake.getInstance(this).releaseWakeLockRing();
        Wake.getInstance(this).releaseWakeLockChat();
        Wake.getInstance(this).releaseWakeLockCall();
        MsgNotice.getInstance(this).clearCall();
        engine.leave();
        boolean caller = role().equals("caller");
        Send(answered ? "hangup" : caller ? "call-cancel" : "call-refuse");
        if (report != null) Reply(report);
        ChatBill.getInstance(this).log(callid(), "hangup");
        state = "finish";
        Float();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTICE_ID);
        if (answered) {
            Intent intent = new Intent(this, ChatFinishActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            b.putString("duration", Time(chat_second));
            b.putString("chat_second", chat_second + "");
            b.putString("comment_second", call.getString("comment_second", "60"));
            for (String key : new String[]{"uid2", "nick2", "head2", "callid", "role"}) {
                b.putString(key, call.getString(key, ""));
            }
            if (check != null) b.putAll(check);
            intent.putExtras(b);
            startActivity(intent);
        }
        stopSelf();
    }

    /** The voice check's verdict on the call: "hangup" ends it, and the end screen says why. */
    public void Check(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (!json.optString("code").equals("hangup")) return;
            Bundle b = new Bundle();
            b.putString("voice_check_act", "hangup");
            b.putString("voice_check_msg", json.optString("msg"));
            b.putString("voice_check_id", json.optString("id"));
            End("hangup", b);
        } catch (Exception e) {
            MyLog.show("chat_service check:" + e);
        }
    }

    /** Joins the call's room again (the server's "recall"). */
    public void Recall(String room_id) {
        if (!on || !answered) return;
        state = "recall";
        Float();
        engine.leave();
        call.putString("room_id", room_id);
        engine.join(call);
        state = "chat";
        Float();
    }

    /** Publishes off the main thread: Mqtt.publish waits for the broker. */
    void Send(final String code) {
        final String uid2 = call.getString("uid2", "");
        new Thread() {
            public void run() {
                Mqtt.getInstance(ChatService.this).publish(uid2, code);
            }
        }.start();
    }

    void Reply(String act) {
        Reply.getInstance(this).add("callid=" + callid() + "&uid=" + user.getUID2() + "&act=" + act + "&second=" + chat_second);
    }

    void Float() {
        EventBus.getDefault().post("{'type':'float_window','state':'" + state + "','second':'" + (state.equals("chat") ? Time(chat_second) : "") + "'}");
    }

    public static String Time(int second) {
        return String.format("%02d:%02d", second / 60, second % 60);
    }

    /** The ongoing call notice; a tap opens the call screen. It keeps the service in the foreground while a call is on. */
    void Notice(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "通话", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(nick2).setContentText(text)
                .setOngoing(true).setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_IMMUTABLE)).build();
        if (on) {
            startForeground(NOTICE_ID, notification);
        } else {
            manager.notify(NOTICE_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Stopped with a call on (CallDialog's hang-up): end it as a hang-up from this side.
        End(answered ? "hangup" : role().equals("caller") ? "cancel" : "refuse", null);
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
