/*
 * Dispatches broadcasts on their intent action. msg shows a notice, home is posted on the
 * EventBus, and mqtt asks the shared Mqtt client to check its connection and reconnect it.
 */
package com.calnozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvatia.MsgNotice;

import org.greenrobot.eventbus.EventBus;

import tools.Ring;
import tools.User;
import tools.Vibrate;

public class MqReceiver extends BroadcastReceiver {
    Context context;
    User user;
    @Override
    public void onReceive(Context c, Intent intent) {
        context = c;
        user = new User(c);

        if( intent.getAction().equals("msg"))
        {
            MsgNotice.getInstance(c).show("1001","head","title","content");
        }
        if( intent.getAction().equals("home"))
        {
            EventBus.getDefault().post("home");
        }
        if( intent.getAction().equals("mqtt"))
        {

                String role = user.getCookie("role");
                // A missing role cookie counts as user, so the check runs for angel, for user and
                // for no role at all; any other role skips it.
                if (role == null) {role = "user";}
                if (role.equals("angel")) {
                    Mqtt.getInstance(c).check();
                }
                if (role.equals("user")) {
                    Mqtt.getInstance(c).check();
                }


        }
    }

    public void RingStop()
    {
        Ring.getInstance(context).ForceStop();
        Play.getInstance(context).stop();
        Vibrate.getInstance(context).ForceStop();
    }
}
