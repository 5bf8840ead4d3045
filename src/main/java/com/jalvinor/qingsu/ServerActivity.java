/*
 * Screen that wakes the device and shows over the lock screen, and can start and stop a repeating
 * vibration.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.my.MyActivity;

public class ServerActivity extends MyActivity {
    Vibrator vibrator;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server);
        context = this;
        // The flags let the window appear over the lock screen, dismiss a non-secure keyguard,
        // turn the screen on and keep it on while shown.
        Window window = getWindow();
        // 设置锁屏模式等
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Cancels any running vibration first so calls don't stack; repeat index 0 restarts the
     * pattern after the last pulse, so it runs until VibrateStop.
     */
    public void Vibrate() {
        VibrateStop();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 100, 1000, 100}; // 停止 开启 停止 开启
        vibrator.vibrate(pattern, 0);
    }
    /**
     * Does nothing if Vibrate has not run yet.
     */
    public void VibrateStop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
