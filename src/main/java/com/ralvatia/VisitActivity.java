/*
 * Settings screen for visit notifications, with a master switch, banner and system switches, and a
 * sound selector. Each control's state is kept in a User cookie: "yes"/"no" for the switches and a
 * sound value. After every change, save() hands a snapshot to FileUpdateOne under the key
 * visit_notify. getInfo restores the controls from the cookies at creation. The notify menu item
 * shows whether system notifications are enabled and opens either the channel settings or the app
 * details page. f publishes a visit message over Mqtt, and test posts a sample notice on EventBus.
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

import com.calnozo.Mqtt;
import com.calnozo.Play;
import com.my.MyActivity;
import com.my.MySwitch;
import com.my.Select;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.EventBus;

import tools.FileUpdateOne;
import tools.Menu;
import tools.User;

public class VisitActivity extends MyActivity {
    Context context;
    Select select_sound;
    MySwitch switch_visit;
    MySwitch switch_banner;
    MySwitch switch_sys;
    Menu menu_notify;
    User user;
    String uid;
    String sid;
    FileUpdateOne one;
    static final int INFO=1;
    String url="";
    String response="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit);
        context=this;
        // sid and uid are read once at creation; FileUpdateOne is built with this sid and is used
        // by every later save().
        user=new User(this);
        sid = user.getSID();
        uid = user.getUID();
        select_sound=(Select) findViewById(R.id.select_sound);
        switch_visit=(MySwitch) findViewById(R.id.switch_visit);
        switch_banner=(MySwitch) findViewById(R.id.switch_banner);
        switch_sys=(MySwitch) findViewById(R.id.switch_sys);
        menu_notify=(Menu)findViewById(R.id.menu_notify);
        menu_notify.setText("123");
        // This label stays only until onResume replaces it with the enabled or disabled text.
        menu_notify.setText("点击设置", context.getResources().getColor(R.color.green));
        switch_visit.setListener(visit_listener);
        switch_banner.setListener(banner_listener);
        switch_sys.setListener(sys_listener);
        one = new FileUpdateOne(context, sid);
        // getInfo writes into the views, so it must run after they are looked up.
        getInfo();
        // The sound selector saves first and then stores the cookie; save reads the selector
        // itself, not the cookie. "sys" plays a preview through Ring, "app" plays the bundled
        // visit sound, and any other value such as "no" plays nothing.
        Select.Listener listener=new Select.Listener() {
            @Override
            public void Act(String select) {
                save();
                user.setCookie("visit_sound",select);
                if(select.equals("sys")){ Ring.msg(context);}
                if(select.equals("app")){
                    Play.getInstance(context).play(R.raw.visit);
                }
            }
        };
        select_sound.setListener(listener);
    }

    /**
     * 访问通知总开关
     */
    View.OnClickListener visit_listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(switch_visit.getChecked()){
                switch_visit.setChecked(false);
                user.setCookie("visit_notify","no");
                switch_banner.setChecked(false);
                user.setCookie("visit_banner","no");
                switch_sys.setChecked(false);
                user.setCookie("visit_sys","no");
                select_sound.setValue("no");
                user.setCookie("visit_sound","no");
            }else{
                switch_visit.setChecked(true);
                user.setCookie("visit_notify","yes");
                switch_banner.setChecked(true);
                user.setCookie("visit_banner","yes");
                switch_sys.setChecked(true);
                user.setCookie("visit_sys","yes");
                select_sound.setValue("app");
                user.setCookie("visit_sound","app");
            }

            save();
        }
    };
    /**
     * 横幅通知开关
     */
    View.OnClickListener banner_listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(switch_banner.getChecked()){
                switch_banner.setChecked(false);
                user.setCookie("visit_banner","no");
            }else{
                switch_banner.setChecked(true);
                user.setCookie("visit_banner","yes");
            }
            save();
        }
    };
    /**
     * Flips only the system notification setting, the same way as the banner switch.
     */
    View.OnClickListener sys_listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(switch_sys.getChecked()){
                switch_sys.setChecked(false);
                user.setCookie("visit_sys","no");
            }else{
                switch_sys.setChecked(true);
                user.setCookie("visit_sys","yes");
            }
            save();
        }
    };

    /**
     * msg_id is taken before the thread starts, so the id is the time of the call, not the time of
     * sending.
     */
    public void f() {
        final String uid2 = uid;
        final String msg_id = System.currentTimeMillis()+"";
        Thread thread = new Thread(){
            @Override
            public void run() {
                // Builds a single-quoted JSON-like text field by field and publishes it to the
                // topic uid2, which equals uid here. Example for uid "u1":
                // {'uid':'u1','uid2':'u1','sender':'u1','nick':'nick',...,'act':'visit','id':'<millis>'}.
                final String s1 = "{'uid':'" + uid + "',";
                final String s2 = s1 + "'uid2':'" + uid2 + "',";
                final String sender = uid;
                final String s3 = s2 + "'sender':'" + sender + "',";
                final String nick = "nick";
                final String s4 = s3 + "'nick':'" + nick + "',";
                final String head = "";
                final String s5 = s4 + "'head':'" + head + "',";
                final String content = "正在访问";
                final String s6 = s5 + "'content':'" + content + "',";
                final String s61 = s6 + "'type':'msg',";
                final String s7 = s61 + "'act':'visit',";
                final String s8 = s7 + "'id':'" + msg_id + "'";
                final String s9 = s8 + "}";
                Mqtt.getInstance(context).publish(uid2, s9);
            }
        };
        thread.start();
    }

    /**
     * A missing cookie counts as "no", and only the exact value "yes" checks a switch.
     */
    public void getInfo(){
        String notify=user.getCookie("visit_notify");
        if(notify==null){notify="no";}
        String sound=user.getCookie("visit_sound");
        if(sound==null){sound="no";}
        String banner=user.getCookie("visit_banner");
        if(banner==null){banner="no";}
        String sys=user.getCookie("visit_sys");
        if(sys==null){sys="no";}
        select_sound.setValue(sound);
        if(notify.equals("yes")){
            switch_visit.setChecked(true);
        }else {
            switch_visit.setChecked(false);
        }
        if(banner.equals("yes")){
            switch_banner.setChecked(true);
        }else {
            switch_banner.setChecked(false);
        }
        if(sys.equals("yes")){
            switch_sys.setChecked(true);
        }else {
            switch_sys.setChecked(false);
        }
    }
    /**
     * Enabled notifications lead to the channel page, while disabled ones, or an exception from
     * the check, fall back to the app details page.
     */
    public void Notify_Set(){
        try{
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                ChannelSet();
            } else {
                // 未开启
                DetailSet();
            }
        }catch (Exception e){
            DetailSet();
        }
    }

    /**
     * 通知渠道设置
     */
    public void ChannelSet(){
        Intent intent =new Intent();
        intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        intent.putExtra("android.provider.extra.CHANNEL_ID", "300");
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        startActivity(intent);
    }

    /**
     * 应用详情设置
     */
    public void DetailSet(){
        Intent intent =new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(intent);
    }

    /**
     * Refreshed on every resume, so the label reflects a change the user made in system settings
     * before returning.
     */
    @Override
    public void onResume(){
        super.onResume();
        boolean m = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(m){
            menu_notify.setText("已开启");
        }else{
            menu_notify.setText("未开启");
        }
    }
    /**
     * Builds {'notify':'..','sound':'..','banner':'..','sys':'..'} from the live controls rather
     * than from the cookies, using getChecked2 for the switch values.
     */
    public void save(){
        String data="{";
        data+="'notify':'"+switch_visit.getChecked2()+"',";
        data+="'sound':'"+select_sound.getValue()+"',";
        data+="'banner':'"+switch_banner.getChecked2()+"',";
        data+="'sys':'"+switch_sys.getChecked2()+"'";
        data+="}";
        one.Do("visit_notify", data);
    }
    /**
     * Posts a sample notice text on the default EventBus, so subscribers that take a String
     * receive it.
     */
    public void test(){
        //格式
        String json="{'type':'msg',";
        json+="'act':'notice',";
        json+="'uid':'"+ uid +"',";
        json+="'head':'',";
        json+="'title':'测试',";
        json+="'content':'测试内容'";
        json+="}";
        EventBus.getDefault().post(json);
    }

    /**
     * btn_set always opens app details, while menu_notify chooses a page by the current enabled
     * state.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_set) {
            DetailSet();
        } else if (id == R.id.menu_notify) {
            Notify_Set();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A what value of -1 reports a network error through User; every other message is
            // ignored.
            if(msg.what==-1){ user.NetError();}

        } };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
