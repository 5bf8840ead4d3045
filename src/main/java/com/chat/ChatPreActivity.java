/*
 * Test screen for the chat services: it fills an own-uid field from stored user data and a
 * peer-uid field with a default. Its buttons save the uid, place a call, open a login screen,
 * restart the background services or ask for a battery-optimization exemption. RestartService
 * stops LocalService and starts both ImService and LocalService, and it runs on open only when a
 * uid is stored. The wake-lock helpers share the wakeLock field, so the lock taken in wake can be
 * freed in wake_release.
 */
package com.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.like.im.ImService;
import com.like.im.LocalService;
import com.my.MyActivity;
import com.jalvinor.qingsu.LoginActivity;
import com.jalvinor.qingsu.R;

import tools.Cookie;
import tools.MyToast;
import tools.User;

public class ChatPreActivity extends MyActivity {
    String uid;
    String uid2;
    Context context;
    User user;
    EditText c_uid;
    EditText c_uid2;
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_pre);
        context = this;

        c_uid = findViewById(R.id.c_uid);
        c_uid2 = findViewById(R.id.c_uid2);
        user = new User(context);
        uid = user.getUID();
        if (uid == null) {
            uid = "";
        }
        c_uid.setText(uid);
        // The peer defaults to the other of the two ids: own uid "1001" gives peer "1000", and any
        // other uid, including an empty one, gives "1001".
        if (uid.equals("1001")) {
            c_uid2.setText("1000");
        } else {
            c_uid2.setText("1001");
        }

        // With no stored uid the services are not started until Login saves one.
        if (!uid.equals("")) {
            RestartService();
        }
    }

    public void wake() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // 判断屏幕是否为点亮状态
        boolean isOn = pm.isScreenOn();
        if (!isOn) {
            // 获得屏幕锁对象
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "yunqingsu:bright");
            // 不使用引用计数
            wl.setReferenceCounted(false);
            // The lock is taken only while the screen is off, and it times out after 10000 ms even
            // if it is never released.
            wl.acquire(10000);
            wakeLock = wl;
        }
    }

    /**
     * wakeLock状态检测
     */
    public void wake_check() {
        PowerManager pm1 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // This is a new lock object, not the one stored in wakeLock; the toast shows that new
        // object's isHeld value.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl1 = pm1.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yunqingsu:bright");
        MyToast.show(context, wl1.isHeld() + "");
    }

    /**
     * 手动关闭wakeLock
     */
    public void wake_release() {
        PowerManager.WakeLock wl1 = wakeLock;
        // wakeLock stays null until wake has run while the screen was off, so the release is
        // skipped in that case.
        if (wl1 != null) {
            wl1.release();
        }
    }

    @Override
    public void RestartService() {
        // Only LocalService is stopped here; start then starts both ImService and LocalService.
        stop();
        start();
    }

    public void SendMsg(String uid, String msg) {
    }


    public void stop() {
        Intent local = new Intent(ChatPreActivity.this, LocalService.class);
        stopService(local);
    }

    public void start() {
        Intent im = new Intent(ChatPreActivity.this, ImService.class);
        Intent local = new Intent(ChatPreActivity.this, LocalService.class);
        // From Android O on, services started from here use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(im);
            startForegroundService(local);
        } else {
            startService(im);
            startService(local);
        }
    }


    public void alarm() {
        // The login_act cookie is written before LoginActivity opens, and that activity receives
        // uid "1001" and the main_letter view id in its extras.
        user.setCookie("login_act", "MainActivity");
        Intent login = new Intent(context, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", "1001");
        bundle.putInt("id", R.id.main_letter);
        login.putExtras(bundle);
        context.startActivity(login);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void Login() {
        uid = c_uid.getText().toString();
        if (uid.equals("")) {
            MyToast.show(context, "uid不能空");
            return;
        }
        // The services restart inside the callback, after the uid cookie is saved, so they start
        // with the new uid.
        user.setCookie("uid", uid, new Cookie.CookieListener() {
            @Override
            public void complete() {
                RestartService();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * 呼叫2
     */
    public void Call2() {
        uid2 = c_uid2.getText().toString();
        if (uid2.equals("")) {
            MyToast.show(context, "呼叫不能空");
            return;
        }
        // ChatActivity opens with this side as the caller of uid2 and the action "call".
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid2", uid2);
        bundle.putString("role", "caller");
        bundle.putString("action", "call");
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void Battery() {
        // Below Android M the method returns without opening any settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            return;
        }
        // 打开请求忽略电池优化的设置界面
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    public void onClick(View view) {
        // Clicks are routed by view id, and ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.btn_login:
                Login();
                break;
            case R.id.btn_alarm:
                alarm();
                break;
            case R.id.btn_call:
                Call2();
                break;
            case R.id.btn_restart:
                RestartService();
                break;
            case R.id.btn_dianchi:
                Battery();
                break;
            default:
                break;
        }
    }


}
