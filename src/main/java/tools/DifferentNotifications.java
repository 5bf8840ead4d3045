package tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.jalvinor.qingsu.R;

/**
 * The launcher badge the plain Android way: the count of a notification posted in a channel that
 * shows badges, and no badge once that notification is cancelled.
 */
public class DifferentNotifications {

    static final String CHANNEL_ID = "badge";

    /**
     * The notification is rebuilt with an icon, text and channel so it can be posted; count goes
     * in its number.
     */
    public static void showBubble(Context context, Notification notification, int id, int count){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "未读消息", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("您有" + count + "条未读消息")
                .setNumber(count)
                .setContentIntent(notification.contentIntent)
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }

    public static void hideBubble(Context context, Notification notification, int id){
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
