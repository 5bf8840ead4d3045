/*
 * Sets or clears an app icon badge count by building an empty notification and passing it to
 * DifferentNotifications. Both methods use notification id 1, so hide acts on the badge that show
 * set.
 */
package tools;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class BadgeUtil {

    public static void show(Context context,int count){
        Notification notification = new NotificationCompat.Builder(context).build();
        DifferentNotifications.showBubble(context,notification,1,count);
    }

    public static void hide(Context context){
        Notification notification = new NotificationCompat.Builder(context).build();
        DifferentNotifications.hideBubble(context,notification,1);
    }

}
