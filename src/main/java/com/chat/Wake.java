package com.chat;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import com.calnozo.Play;
import com.jalvinor.qingsu.R;

import tools.MyToast;

/**
 * Singleton holding one wake lock per purpose (ring, chat, call, reply), plus vibration and
 * screen-wake helpers.
 */
public class Wake {

    private static volatile Wake instance;
    private Vibrator vibrator;

    private PowerManager.WakeLock wakeLockChat = null;
    private static final String NameChat = "likeliao:chat";

    private PowerManager.WakeLock wakeLockReply = null;
    private static final String NameReply = "likeliao:reply";

    private PowerManager.WakeLock wakeLockCall = null;
    private static final String NameCall = "likeliao:call";


    private PowerManager.WakeLock wakeLockRing = null;
    private static final String NameRing = "likeliao:ring";


    Context context;

    private Wake(Context context) {
        this.context = context;
    }


    //开启屏幕
    public synchronized void WakeLockRing() {
        // Releasing first makes a repeated call replace the lock instead of stacking a second one.
        // The null check below then always passes.
        releaseWakeLockRing();
        if (wakeLockRing == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire,
            // not just the CPU.
            wakeLockRing = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NameRing);
            if (wakeLockRing != null) {
                // Not reference-counted, so one release() frees it however many times it was
                // acquired.
                wakeLockRing.setReferenceCounted(false);
                wakeLockRing.acquire();
            }
        }
    }

    public synchronized void releaseWakeLockRing() {

        try {
            if (wakeLockRing != null) {
                wakeLockRing.release();
                wakeLockRing = null;
            }
        }catch (Exception e){
            MyToast.show(context,e.toString());
        }
    }


    /**
     * Later calls return the first instance and ignore the context passed in.
     */
    public static Wake getInstance(Context context) {
        if (instance == null) {                 //避免不必要的同步
            synchronized (Wake.class) { //this 指类对象
                if (instance == null) {
                    instance = new Wake(context);
                }
            }
        }
        return instance;
    }

    public synchronized void WakeLockChat() {
        releaseWakeLockChat();
        if (wakeLockChat == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLockChat = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NameChat);
            if (wakeLockChat != null) {
                wakeLockChat.setReferenceCounted(false);
                wakeLockChat.acquire();
            }
        }
    }

    public synchronized void releaseWakeLockChat() {

        try {
            if (wakeLockChat != null) {
                wakeLockChat.release();
                wakeLockChat = null;
            }
        }catch (Exception e){
            MyToast.show(context,e.toString());
        }
    }



    //铃声
    public void Ring() {
        Play.getInstance(context).play(R.raw.lost);
    }


    public synchronized void WakeLockCall() {
        releaseWakeLockCall();
        if (wakeLockCall == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Tagged with NameChat, but this is a separate lock object, released only by
            // releaseWakeLockCall.
            wakeLockCall = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NameChat);
            if (wakeLockCall != null) {
                wakeLockCall.setReferenceCounted(false);
                wakeLockCall.acquire();
            }
        }
    }

    public synchronized void releaseWakeLockCall() {

        try {
            if (wakeLockCall != null) {
                wakeLockCall.release();
                wakeLockCall = null;
            }
        }catch (Exception e){
            MyToast.show(context,e.toString());
        }
    }


    //开启唤醒
    public synchronized void WakeLockReply() {
        releaseWakeLockReply();
        if (wakeLockReply == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLockReply = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NameReply);
            if (wakeLockReply != null) {
                wakeLockReply.setReferenceCounted(false);
                wakeLockReply.acquire();
            }
        }
    }

    public synchronized void releaseWakeLockReply() {

        try {
            if (wakeLockReply != null) {
                // Unlike the other release methods, a failure here is ignored without a toast.
                wakeLockReply.release();
                wakeLockReply = null;
            }
        }catch (Exception e){

        }
    }





    public void VibrateStop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }


    public void Vibrate() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Waits 0 ms, vibrates 100 ms, pauses 10 ms. The -1 means the pattern does not repeat.
        vibrator.vibrate(new long[]{0, 100, 10}, -1);

    }


    public synchronized void KeepAlive() {
        wakeUpBright();
    }

    //唤醒屏幕明亮
    public synchronized void wakeUpBright() {

        // 唤醒屏幕
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Acts only when the screen is off.
        if (!powerManager.isScreenOn()) {
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "likeliao:bright");
            // Released immediately after acquiring. The screen turn-on comes from
            // ACQUIRE_CAUSES_WAKEUP at acquire time.
            wl.acquire(10000); // 设置保持唤醒的时长为10秒钟
            wl.release(); // 释放唤醒锁
        }
    }

    //解锁
    public void wakeUpAndUnlock() {
        // 唤醒屏幕
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "likeliao:bright");
        wl.setReferenceCounted(false);
        wl.acquire(10000); // 设置保持唤醒的时长为10秒钟
        wl.release(); // 释放唤醒锁

        // 解锁
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");

        // Re-enabling first, then disabling, leaves the keyguard disabled through this lock object
        // when the method returns.
        keyguardLock.reenableKeyguard();
        keyguardLock.disableKeyguard();
    }




}
