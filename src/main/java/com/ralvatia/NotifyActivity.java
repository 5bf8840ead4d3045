/*
 * Shows and edits notification preferences: how calls, messages and visits alert, and whether
 * vibration and banners are on. onCreate binds the views, then getInfo fills them from values kept
 * through User under notify_* keys. Each change is stored there and the whole set is sent through
 * FileUpdateOne under the name notify. Choosing a selector option stops any playing sound, then
 * previews the choice; a call preview is stopped by a delayed task after eight seconds. onResume
 * refreshes the menu label from the system's notification-enabled state.
 */
package com.ralvatia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import com.calnozo.MyBroadcastReceiver;
import com.calnozo.Play;
import com.my.MyActivity;
import com.my.MySwitch;
import com.my.Select;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.EventBus;

import tools.Cookie;
import tools.FileUpdateOne;
import tools.Menu;
import tools.User;
import tools.Vibrate;

public class NotifyActivity extends MyActivity {

    Context context;
    User user;
    String uid;
    String sid;
    String url = "";
    String response = "";

    Select select_call;
    Select select_msg;
    Select select_visit;
    MySwitch switch_vibrate;
    MySwitch switch_banner;

    Menu menu_notify;
    FileUpdateOne one;

    static final int INFO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify);
        context = this;
        user = new User(context);
        sid = user.getSID();
        uid = user.getUID();
        select_call = (Select)findViewById(R.id.select_call);
        select_msg = (Select)findViewById(R.id.select_msg);
        select_visit = (Select)findViewById(R.id.select_visit);
        switch_vibrate = (MySwitch)findViewById(R.id.switch_vibrate);
        switch_banner = (MySwitch)findViewById(R.id.switch_banner);
        menu_notify = (Menu)findViewById(R.id.menu_notify);
        menu_notify.setText("123");
        menu_notify.setText("点击设置",context.getResources().getColor(R.color.green));

        switch_vibrate.setListener(vibrate_listener);
        switch_banner.setListener(banner_listener);

        // Built with the sid read above, so it has to follow the User lookup.
        one = new FileUpdateOne(context,sid);

        getInfo();

        // Selector listeners are attached only after getInfo has run setValue, so they are not yet
        // in place while the stored values are restored.
        select_call.setListener(call_listener);
        select_msg.setListener(msg_listener);
        select_visit.setListener(visit_listener);
    }

    /**
     * A null, never-stored value falls back to app for the three modes and yes for the two
     * switches, so a first start shows app alerts with vibration and banner on. Any switch value
     * other than exactly yes, such as no, unchecks it.
     */
    public void getInfo(){
        String call = user.getCookie("notify_call"); if(call==null) call="app";
        String msg = user.getCookie("notify_msg"); if(msg==null) msg="app";
        String visit = user.getCookie("notify_visit"); if(visit==null) visit="app";
        String vibrate = user.getCookie("notify_vibrate"); if(vibrate==null) vibrate="yes";
        String banner = user.getCookie("notify_banner"); if(banner==null) banner="yes";

        select_call.setValue(call);
        select_msg.setValue(msg);
        select_visit.setValue(visit);
        if(vibrate.equals("yes")) switch_vibrate.setChecked(true);
        else switch_vibrate.setChecked(false);
        if(banner.equals("yes")) switch_banner.setChecked(true);
        else switch_banner.setChecked(false);
    }

    /**
     * If notifications are enabled, the channel settings page opens. If they are off, or the check
     * throws, the app details page opens instead.
     */
    public void Notify_Set(){
        try{
            boolean enable = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if(enable){
                ChannelSet();
            }else{
                DetailSet();
            }
        }catch(Exception e){
            DetailSet();
        }
    }

    /**
     * Opens the system settings page for channel "300" of this package. The package is passed
     * under the platform extra keys and again under the app_package and app_uid pair.
     */
    public void ChannelSet(){
        Intent intent = new Intent();
        intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        intent.putExtra("android.provider.extra.CHANNEL_ID", "300");
        intent.putExtra("app_package",getPackageName());
        intent.putExtra("app_uid",getApplicationInfo().uid);
        startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from any context. From API 9 the
     * APPLICATION_DETAILS_SETTINGS action with a package: URI is used. At API 8 and below the
     * settings app's InstalledAppDetails activity is named directly, with the package passed as an
     * extra.
     */
    public void DetailSet(){
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(localIntent);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume, so coming back from a page opened by Notify_Set shows the
        // current state.
        boolean enable = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(enable) menu_notify.setText("已开启");
        else menu_notify.setText("未开启");
    }

    //保存
    public void save(){
        // Gives a single-quoted, JSON-like object such as
        // {'call':'app','msg':'sys','visit':'app',...}. The two switch parts come from
        // getChecked2, not getChecked.
        String str = "{'call':'"+select_call.getValue()+"',";
        str += "'msg':'"+select_msg.getValue()+"',";
        str += "'visit':'"+select_visit.getValue()+"',";
        str += "'vibrate':'"+switch_vibrate.getChecked2()+"',";
        str += "'banner':'"+switch_banner.getChecked2()+"'";
        str += "}";
        // Every change resends all five values, not only the one that changed.
        one.Do("notify",str);
    }

    /**
     * Stops playing sound and saves before storing the mode. Only once storing completes does the
     * preview run: app or sys starts a call ring that Listen ends after eight seconds, and any
     * other mode stops the ring.
     */
    Select.Listener call_listener = new Select.Listener() {
        @Override
        public void Act(String act) {
            StopOther();
            save();
            user.setCookie("notify_call",act,new Cookie.CookieListener() {
                @Override
                public void complete() {
                    if(act.equals("app")||act.equals("sys")) Listen();
                    else tools.Ring.getInstance(context).Stop();
                }
            });
        }
    };

    Select.Listener msg_listener = new Select.Listener() {
        @Override
        public void Act(String act) {
            StopOther();
            save();
            user.setCookie("notify_msg",act,new Cookie.CookieListener() {
                @Override
                public void complete() {
                    // sys plays through Ring.msg and app plays the bundled msg sound. Any other
                    // mode plays nothing.
                    if(act.equals("sys")) Ring.msg(context);
                    if(act.equals("app")) Play.getInstance(context).play(R.raw.msg);
                }
            });
        }
    };

    /**
     * Same flow as msg_listener, with the notify_visit key and the visit sound for app.
     */
    Select.Listener visit_listener = new Select.Listener() {
        @Override
        public void Act(String act) {
            StopOther();
            save();
            user.setCookie("notify_visit",act,new Cookie.CookieListener() {
                @Override
                public void complete() {
                    if(act.equals("sys")) Ring.msg(context);
                    if(act.equals("app")) Play.getInstance(context).play(R.raw.visit);
                }
            });
        }
    };

    View.OnClickListener vibrate_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click toggles the switch by hand and stores yes or no to match. This comes
            // before save, so save reads the new state.
            if(switch_vibrate.getChecked()) {
                switch_vibrate.setChecked(false);
                user.setCookie("notify_vibrate","no");
            }else {
                switch_vibrate.setChecked(true);
                user.setCookie("notify_vibrate","yes");
            }
            save();
        }
    };

    /**
     * Same toggle, store and save flow as vibrate_listener, for the banner preference.
     */
    View.OnClickListener banner_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(switch_banner.getChecked()) {
                switch_banner.setChecked(false);
                user.setCookie("notify_banner","no");
            }else {
                switch_banner.setChecked(true);
                user.setCookie("notify_banner","yes");
            }
            save();
        }
    };


    public void test(){
        // Posts a sample notice for the current uid as a plain String on the default EventBus, so
        // any String subscriber receives it.
        String msg = "{'type':'msg',";
        msg += "'act':'notice',";
        msg += "'uid':'"+uid+"',";
        msg += "'head':'',";
        msg += "'title':'测试',";
        msg += "'content':'测试内容'";
        msg += "}";
        EventBus.getDefault().post(msg);
    }

    public void onClick(View v){
        int i = v.getId();
        if(i==R.id.menu_notify){
            Notify_Set();
        }


        if(i==R.id.btn_set) DetailSet();
    }

    //监听处理消息
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only what -1 is handled, reported as a network error through User.
            if(msg.what==-1) user.NetError();
        }
    };

    //延时停止
    Runnable runnable_stop = new Runnable() {
        @Override
        public void run() {
            RingStop();
        }
    };

    //语音通知监听
    public void Listen(){
        tools.Ring.getInstance(context).Called();
        // Run drops any stop still pending first. So repeated choices push the stop to eight
        // seconds after the latest one.
        Run(runnable_stop,8000);
    }

    //任务队列
    public Handler handler2;
    /**
     * Removing pending posts of the same Runnable first keeps a command queued at most once. The
     * removal is skipped while handler2 is still null, since nothing can be pending then.
     */
    public void Run(Runnable command, long delayMillis){
        if (this.handler2 != null){
            this.handler2.removeCallbacks(command);
        }
        getHandler().postDelayed(command, delayMillis);
    }
    public Handler getHandler(){
        // Created on first use. A no-argument Handler binds to the Looper of the thread making
        // that first call.
        if(this.handler2 == null){
            synchronized(Handler.class){
                this.handler2 = new Handler();
            }
        }
        return this.handler2;
    }

    //停止响铃
    public void RingStop(){
        // Stops ring, sound and vibration here, then sends an explicit ring-stop broadcast to
        // MyBroadcastReceiver.
        tools.Ring.getInstance(context).Stop();
        Play.getInstance(context).stop();
        Vibrate.getInstance(context).Stop();
        Intent i = new Intent(new Intent(context, MyBroadcastReceiver.class));
        i.setAction("ring-stop");
        sendBroadcast(i);
    }

    /**
     * Stops only ring and sound, with no vibration stop or broadcast. Each selector calls it
     * before its preview, so previews do not overlap.
     */
    public void StopOther(){
        tools.Ring.getInstance(context).Stop();
        Play.getInstance(context).stop();
    }

    @Override
    protected void onDestroy() {
        // Stops anything still playing, such as a call ring whose delayed stop has not yet run.
        RingStop();
        super.onDestroy();
    }

}
