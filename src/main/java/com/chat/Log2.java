package com.chat;

import android.util.Log;

import com.calnozo.MqttLog;

import tools.App;

/**
 * Log.e that also keeps the line in the MQTT log, so call events can be read back on the phone.
 */
public class Log2 {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        if (App.getInstance() != null) {
            MqttLog.getInstance(App.getInstance()).log(tag + ":" + msg);
        }
    }
}
