/*
 * Handles the check_mqtt message that detects a login on another device. When the key_mqtt in the
 * JSON differs from this device's id, it logs the mismatch, and Login_Other clears the session
 * cookies, closes the shared MQTT client and force-stops services. check stores the context and
 * user in static fields that Login_Other reads, so check must run first.
 */
package com.calnozo;

import android.content.Context;

import com.like.im.ServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.User;

public class Check {
    static Context context;
    static User user;
    public static void check(Context c, String message)
    {
        context = c;
        user = new User(c);
        try {
            JSONObject data = new JSONObject(message);
            String type = data.getString("type");
            if(type.equals("check_mqtt")) {

                String android_id = user.getAid();
                String key_mqtt = data.getString("key_mqtt");
                if(!key_mqtt.equals(android_id))
                {
                    MqttLog.getInstance(c).log2("login_other: key_mqtt:"+key_mqtt+" android_id:"+android_id+" Check");
                    MyLog.show("login_other:  key_mqtt:"+key_mqtt+" android_id:"+android_id);
                    Login_Other();
                }

            }
        }catch (JSONException e)
        {

        }
    }
    public static void Login_Other()
    {
        user.setCookie("sid", null);
        user.setCookie("uid", null);
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
        Mqtt.getInstance(context).close();
        ServiceUtils.getInstance(context).ForceStopAllService();
    }
}
