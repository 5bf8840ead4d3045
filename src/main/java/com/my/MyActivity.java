/*
 * Base screen for the app's activities: it tracks each instance in App, keeps a User and the uid
 * read at creation, and ties a FloatWindow and an EventBus subscription to the started period
 * (onStart to onStop). While started, getMessage parses JSON strings posted on the default
 * EventBus and either forces a logout (check_mqtt), shows a MsgFloat notification (msg/notify), or
 * updates the floating window's text (float_window). A forced logout clears the session cookies,
 * closes Mqtt and stops the services, then shows a dialog whose confirmation runs Login_Other2,
 * which opens LoginActivity and finishes this screen and MainPage. Pausing and destroying both
 * stop MyPlayer, close Pop, Load and Say, and pause Glide and clear its memory cache.
 */
package com.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.dialog.MyDialog;
import com.calnozo.Mqtt;
import com.calnozo.MqttLog;
import com.like.im.ServiceUtils;
import com.ralvatia.MsgFloat;
import com.almefen.MyPlayer;
import com.jalvinor.qingsu.LoginActivity;
import com.jalvinor.qingsu.MainPage;
import com.jalvinor.qingsu.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.BarUtils;
import tools.FloatWindow;
import tools.MyLog;
import tools.Say;
import tools.User;

@SuppressLint("Registered")
public class MyActivity extends Activity{
    public Context context;
    /**
     * Checked only by the msg/notify branch of getMessage, so clearing it suppresses MsgFloat
     * popups but not logouts or floating-window updates.
     */
    public boolean show = true;
    /**
     * Read once in onCreate and not refreshed here, so it keeps the value from creation even after
     * Login_Other clears the uid cookie.
     */
    String uid;
    public User user;
    /**
     * Created lazily in onStart or getMessage and closed and nulled in onStop, so each started
     * period gets its own window.
     */
    FloatWindow floatWindow;
    // 悬浮窗位置
    public static int x = 0;
    /**
     * Static like x, so every screen that extends this class shares one stored position instead of
     * keeping its own.
     */
    public static int y = 200;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by removeActivity in both onPause and onDestroy; onResume does not add the
        // activity back.
        App.getInstance().addActivity(this);
        context = this;
        user = new User(context);
        uid = user.getUID2();

        // 设置屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // 状态栏底色为白  文字变为黑色
        BarUtils.setBarWhite(this);
    }

    public void onStart(){
        // onStart runs again after every onStop, and EventBus throws if the same subscriber
        // registers twice, so registration is checked first.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Because onStop nulls the field, most starts take the creation branch; setPos runs only
        // when a window already exists.
        if(floatWindow == null)
            floatWindow = new FloatWindow(context);
        else
            floatWindow.setPos();
        if(uid.equals("0")){

        }
        super.onStart();
    }
    // 重启服务
    public void RestartService(){
        // 根据身份信息，启动不同的服务
        String role = user.getCookie("role");
        // A missing role cookie is treated as an ordinary user, so a service is started either
        // way.
        if(role == null) role = "user";
        // Only the exact value "angel" starts the angel service; any other role, including unknown
        // ones, starts the user service.
        if(role.equals("angel")){
            ServiceUtils.getInstance(context).StartAngelService();
        }
        else{
            ServiceUtils.getInstance(context).StartUserService();
        }
    }
    protected void onStop(){
        // Unregistering here means getMessage only receives events between onStart and onStop.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        // Nulling the field after closing makes the next onStart build a fresh window.
        if(floatWindow != null){
            floatWindow.close();
            floatWindow = null;
        }
        super.onStop();
    }
    // 账号其它地方登录
    public void Login_Other(){
        // 清除信息
        user.setCookie("sid", null);
        user.setCookie("uid", null);
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
        // The cookies are cleared and the connection and services stopped before the dialog
        // appears, so the account is already logged out whatever the user then does.
        Mqtt.getInstance(context).close();
        ServiceUtils.getInstance(context).ForceStopAllService();

        MyDialog dialog = new MyDialog(context, "账号登录", "您的账号在其他手机登录了", "", "确定");
        dialog.setBackAble(false);
        dialog.setTouch(false);
        dialog.listener=new MyDialog.MyDialogListener() {
            @Override
            public void Select(String select) {
                // Only the "ok" selection goes on to Login_Other2; any other value returned by the
                // dialog is ignored.
                if(select.equals("ok")){
                    Login_Other2();
                }
            }
        };
        dialog.show();
    }
    public void Login_Other2(){
        // 清除信息
        user.setCookie("sid", null);
        // Repeats the clearing done in Login_Other, so this method also leaves the account logged
        // out when called on its own.
        user.setCookie("uid", null);
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);
        Mqtt.getInstance(context).close();
        ServiceUtils.getInstance(context).ForceStopAllService();
        // 提示登录
        user.setCookie("login_act", "MainActivity");
        Intent inte = new Intent(context, LoginActivity.class);
        Bundle b = new Bundle();
        inte.putExtras(b);
        // context is this activity (set in onCreate), so the casts below hold and it is this
        // screen that gets the animation and is finished.
        context.startActivity(inte);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        ((Activity) context).finish();

        // Also finishes the screen held in the static MainPage.MainPage when one is set, so both
        // that screen and this one close behind the login screen.
        if (MainPage.MainPage != null) {
            MainPage.MainPage.finish();
        }
    }
    // 是否在顶层
    private boolean isTopActivity() {
        String topActivityClassName = "";
        try {
            ActivityManager activityManager = (ActivityManager) (context.getSystemService(android.content.Context.ACTIVITY_SERVICE));
            ActivityManager.RunningTaskInfo f = activityManager.getRunningTasks(1).get(0);
            topActivityClassName = f.topActivity.getClassName();
        } catch (Exception e) {
            return false;
        }
        return false;
    }
    /**
     * Receives every String posted on the default EventBus, on the main thread, so it can update
     * views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String eventMessage) {
        if(eventMessage.equals("home")) return;
        // Anything shorter than 20 characters is dropped before parsing; for example the
        // 14-character {"type":"msg"} never reaches the JSON code.
        if(eventMessage.length()<20) return;
        // 悬浮窗
        if(floatWindow == null)
            floatWindow = new FloatWindow(context);
        else
            floatWindow.setPos();

        JSONObject msg = null;
        try {
            msg = new JSONObject(eventMessage);
            // getString throws JSONException when a key is missing; the empty catch below then
            // ignores the rest of the message.
            String type = msg.getString("type");
            // 心跳
            if(type.equals("check_mqtt")){
                // A key_mqtt that differs from this device's aid is treated as the account being
                // signed in elsewhere and triggers Login_Other.
                String aid = user.getAid();
                String aid2 = msg.getString("key_mqtt");
                if(!aid2.equals(aid)){
                    MyLog.show("login_other:  key_mqtt:"+aid2+" android_id:"+aid);
                    MqttLog.getInstance(context).log2("login_other: key_mqtt:"+aid2+" android_id:"+aid+" MyActivity");
                    String uid = user.getUID2();
                    String role = user.getCookie2("role");
                    Login_Other();
                }
            }
            if(type.equals("msg")){
                String act = msg.getString("act");
                if(act.equals("notify")){
                    String item = "";
                    if(msg.has("item"))
                        item = msg.getString("item");
                    // A missing or other item keeps 10000, while "talk" or "ask" pass 30000 as the
                    // last argument to MsgFloat.show.
                    int time = 10000;
                    if(item.equals("talk") || item.equals("ask")){
                        time = 30000;
                    }
                    if(show) {
                        // If any of uid, head, title or content is missing, getString throws and
                        // no popup is shown.
                        MsgFloat.getInstance(context).show(context,
                                msg.getString("uid"),
                                msg.getString("head"),
                                msg.getString("title"),
                                msg.getString("content"), time);
                    }
                }
            }
            // 悬浮窗
            if(type.equals("float_window")){
                // Both state and second must be present even for states that do not use second; if
                // either is missing the whole branch is skipped.
                String state = msg.getString("state");
                String second = msg.getString("second");
                // Each state is compared separately; a state not listed here leaves the window
                // unchanged.
                if(state.equals("chat"))
                    floatWindow.show(second);
                if(state.equals("finish"))
                    floatWindow.close();
                if(state.equals("call"))
                    floatWindow.show("正在呼叫");
                if(state.equals("ring"))
                    floatWindow.show("等待接听");
                if(state.equals("recall"))
                    floatWindow.show("重连中");
                if(state.equals("wait"))
                    floatWindow.show("等待重连");
            }
        } catch (JSONException e) {
        }
    }
    protected void onPause(){
        super.onPause();
        // The same cleanup as onDestroy runs on every pause; any exception from the player, the
        // closers or Glide is swallowed so the pause itself completes.
        try{
            MyPlayer.getInstance(this).Stop();
            App.getInstance().removeActivity(this);
            Pop.close();
            Load.close();
            Say.close();
            // Glide.with is only called when on the main thread, while clearMemory runs regardless
            // and any exception it throws falls into the catch.
            if (Util.isOnMainThread()) {
                Glide.with(this).pauseRequests();
            }
            Glide.get(this).clearMemory();
        }
        catch (Exception err){

        }
    }
    protected void onResume(){
        super.onResume();
        // Undoes pauseRequests from onPause when the screen returns.
        if (Util.isOnMainThread()) {
            Glide.with(this).resumeRequests();
        }
    }
    public void finish() {
        // Every finish, including close() and the ones in Login_Other2, uses the close animation
        // pair.
        super.finish();
        //关闭窗体动画显示
        this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }
    protected void onDestroy() {
        super.onDestroy();
        // Runs the pause cleanup again, so removeActivity and the close calls happen twice when
        // onPause ran first.
        try{
            MyPlayer.getInstance(this).Stop();
            App.getInstance().removeActivity(this);
            Pop.close();
            Load.close();
            Say.close();
            if (Util.isOnMainThread()) {
                Glide.with(this).pauseRequests();
            }
            Glide.get(this).clearMemory();
        }
        catch (Exception err){

        }
    }
    public void close(){
        finish();
    }
    public void Alert(String msg){
        // One-button dialog with no listener attached, so pressing the button triggers no further
        // action here.
        MyDialog dialog = new MyDialog(context, "温馨提示", msg, "", "确定");
        dialog.show();
    }
}
