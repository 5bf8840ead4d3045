package com.like.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.calnozo.Mqtt;
import com.calnozo.MyBroadcastReceiver;
import com.jalvinor.qingsu.IMyAidlInterface;
import com.jalvinor.qingsu.R;

import tools.User;

/**
 * ImService's partner: each binds or restarts the other. It checks the MQTT connection whenever
 * it is started, and listens for the screen, unlock, network and Home-key broadcasts, which only
 * a receiver registered in code gets.
 */
public class LocalService extends Service {

    MyBroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        Mqtt.getInstance(this).check();
        return START_STICKY;
    }

    /**
     * The same notice as ImService, only when the foreground cookie is "yes".
     */
    public void startForeground() {
        if (!"yes".equals(new User(this).getCookie("foreground"))) return;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(ImService.CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(getApplicationContext(), ImService.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("正在运行")
                    .setContentText("确保及时接听电话")
                    .build();
        } else {
            notification = new Notification();
        }
        startForeground(ImService.NOTICE_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IMyAidlInterface.Stub() {
            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        stopForeground(true);
    }
}
