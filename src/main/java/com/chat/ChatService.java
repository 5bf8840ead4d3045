package com.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tools.MyLog;

public class ChatService extends Service {

    public static String state = "init";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent == null ? null : intent.getStringExtra("act");
        MyLog.show("chat_service:" + act + " state:" + state);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
