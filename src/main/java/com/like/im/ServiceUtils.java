package com.like.im;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calnozo.MqReceiver;
import com.calnozo.Mqtt;
import com.chat.ChatService;

import tools.MyLog;
import tools.User;

/**
 * Starts and stops the services that keep the app reachable: ImService and LocalService, which
 * watch each other. A counsellor ("angel") runs them in the foreground when the foreground cookie
 * is "yes", so calls still arrive; a user runs them plainly.
 */
public class ServiceUtils {

    private static ServiceUtils instance;
    Context context;
    User user;
    // Kept here as well as in the cookies, because ImService reads keep in onDestroy right after
    // a stop, before a cookie write would have landed.
    boolean keep;
    String foreground;

    public ServiceUtils(Context context) {
        this.context = context.getApplicationContext();
        user = new User(this.context);
        keep = "yes".equals(user.getCookie("keep"));
        foreground = user.getCookie("foreground");
        if (foreground == null) foreground = "no";
    }

    public static ServiceUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceUtils.class) {
                instance = new ServiceUtils(context);
            }
        }
        return instance;
    }

    /**
     * Keep on means ImService restarts itself and the broadcasts (screen on, network) restart
     * the services.
     */
    public boolean getKeep() {
        return keep;
    }

    public void setKeep(boolean keep) {
        this.keep = keep;
        user.setCookie("keep", keep ? "yes" : "no");
    }

    /**
     * "yes" or "no"; the same cookie ImService reads for its notice.
     */
    public String getForeground() {
        return foreground;
    }

    public void setForeground(String foreground) {
        this.foreground = foreground;
        user.setCookie("foreground", foreground);
    }

    public void StartAngelService() {
        StartForegroundService(LocalService.class);
        StartForegroundService(ImService.class);
    }

    public void StartUserService() {
        Start(LocalService.class);
        Start(ImService.class);
    }

    public void RestartAngelService() {
        Stop(ImService.class);
        Stop(LocalService.class);
        StartAngelService();
    }

    public void RestartUserService() {
        Stop(ImService.class);
        Stop(LocalService.class);
        StartUserService();
    }

    /**
     * Keep goes off first, so ImService does not start itself again when it is destroyed.
     */
    public void ForceStopAngelService() {
        setKeep(false);
        Stop(ImService.class);
        Stop(LocalService.class);
        Stop(ImService.InnerService.class);
    }

    public void ForceStopAllService() {
        ForceStopAngelService();
        Stop(ChatService.class);
    }

    public void MqttCheck() {
        Mqtt.getInstance(context).check();
    }

    /**
     * The Home key was pressed: MqReceiver passes "home" on to the open screens, which stop
     * their voice playback.
     */
    public void SendHome() {
        Intent intent = new Intent(context, MqReceiver.class);
        intent.setAction("home");
        context.sendBroadcast(intent);
    }

    /**
     * Hands the call's notice (peer's nick and head, and the text) to ChatService.
     */
    public void StartChatTimeService(String nick2, String text, String head2) {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtra("act", "time");
        intent.putExtra("nick2", nick2);
        intent.putExtra("text", text);
        intent.putExtra("head2", head2);
        try {
            context.startService(intent);
        } catch (Exception e) {
            MyLog.show("service:" + e.toString());
        }
    }

    /**
     * startForegroundService only when the service will go to the foreground, which it decides
     * from the foreground cookie; one started that way that does not is stopped by the system.
     */
    public void StartForegroundService(Class<?> service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "yes".equals(user.getCookie("foreground"))) {
            try {
                context.startForegroundService(new Intent(context, service));
            } catch (Exception e) {
                MyLog.show("service:" + e.toString());
            }
        } else {
            Start(service);
        }
    }

    /**
     * From the background, newer Android refuses to start a service; that start is skipped.
     */
    void Start(Class<?> service) {
        try {
            context.startService(new Intent(context, service));
        } catch (Exception e) {
            MyLog.show("service:" + e.toString());
        }
    }

    void Stop(Class<?> service) {
        context.stopService(new Intent(context, service));
    }
}
