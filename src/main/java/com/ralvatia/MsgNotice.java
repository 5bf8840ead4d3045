/*
 * Posts two kinds of status-bar notification, one for incoming messages and one for incoming
 * calls. Each kind has its own fixed notification id, so a newer notification replaces the older
 * one of its kind. Each show method converts the text, builds a PendingIntent and, on Android O
 * and later, registers its channel. It then starts an asynchronous Glide bitmap load of the
 * avatar, and the notification is built and posted only inside the Glide callbacks: on success
 * with the avatar as large icon, on failure without one. clear and clearCall cancel by the same
 * ids, and every method uses the context this instance holds.
 */
package com.ralvatia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.chat.ChatActivity;
import com.jalvinor.qingsu.R;

public class MsgNotice {

    public Context context;

    /**
     * Shared instance created by getInstance; it keeps the context passed on the first call, and
     * the contexts passed on later calls are ignored.
     */
    public static MsgNotice instance;
    public MsgNotice(Context context){this.context = context;}

    public static  MsgNotice getInstance(Context context){
        if(instance==null){
            synchronized (MsgNotice.class){
                instance=new MsgNotice(context);
            }
        }
        return instance;
    }

    /**
     * Every message notification is posted as id 2 and every call notification as id 9. A second
     * message therefore replaces the first rather than stacking, and cancel(id) removes whichever
     * one is showing.
     */
    public static final int NOTICE_ID_MSG=2;       //通知栏消息id
    public static final int NOTICE_ID_CALL=9;      //通知栏电话id
    /**
     * Channel ids used on Android O and later. Once a channel with an id exists on a device,
     * creating it again does not change its sound, lights, vibration or bypass-DnD settings, so
     * changes to those below reach existing installs only under a new id.
     */
    public static String CHANNEL_ID_MSG="19";       //消息channel id
    public static String CHANNEL_ID_CALL="9";       //来电channel id

    //来消息
    public void show(final String name, String image, final String title, String content){

        // Converted once, before the asynchronous load, so whichever Glide callback runs uses the
        // same final text captured by the anonymous target.
        final String content2 = EmojiUtils.getContent(content);

        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens NoticeActivity in a new task with the extra "id" set to
        // R.id.main_home.
        Intent intent=new Intent(context,NoticeActivity.class);
        Bundle bundle=new Bundle();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bundle.putInt("id", R.id.main_home);
        intent.putExtras(bundle);
        // Request code 0 and no flags: if a matching PendingIntent for this same activity already
        // exists, the system hands that one back with its original extras rather than this new
        // bundle.
        PendingIntent pendingIntent =PendingIntent.getActivity(context,0,intent,0);

        // NotificationChannel and the channel-taking Builder constructor exist only from Android
        // O, so older versions take the else branch and set sound, priority and vibration on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence music_name = "云倾诉消息通知";
            NotificationChannel channel=new NotificationChannel(CHANNEL_ID_MSG,music_name,NotificationManager.IMPORTANCE_HIGH);

            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});

            channel.setBypassDnd(true);        //设置该渠道能否绕过“勿扰模式”
            channel.enableLights(true);         //设置通知是否使用指示灯
            channel.enableVibration(false);        // 设置发出的通知是否使用振动

            Uri defaultSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
            // The channel gets no sound at all, so on O and later no message notification plays
            // one; IMPORTANCE_HIGH still lets it appear as heads-up.
            channel.setSound(null,null);

            manager.createNotificationChannel(channel);

            // The notification is posted from onResourceReady, so it shows once the image has
            // loaded, or from onLoadFailed without the image. The application context keeps the
            // request from being tied to an activity's lifecycle.
            Glide.with(context.getApplicationContext())
                    .load(image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            TextView text = new TextView(context);
                            Notification notification=null;
                            // On these versions importance, sound and vibration come from
                            // CHANNEL_ID_MSG rather than from setPriority or setVibrate.
                            notification=new Notification.Builder(context.getApplicationContext(), CHANNEL_ID_MSG)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(title)
                                    .setLargeIcon(resource)
                                    .setAutoCancel(true)
                                    .setContentText(content2)
                                    .setContentIntent(pendingIntent)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setVibrate(new long[]{100, 100})
                                    .build();
                            // ORs FLAG_SHOW_LIGHTS into the built notification; FLAG_AUTO_CANCEL
                            // is already set by setAutoCancel(true), so a tap dismisses it. The
                            // call notifications do not add these flags.
                            notification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
                            // Posting under NOTICE_ID_MSG replaces any message notification still
                            // showing: with message A followed by message B, only B remains.
                            manager.notify(NOTICE_ID_MSG,notification);
                        }
                        // A missing or failed avatar still posts the notification, without it.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            onResourceReady(null, null);
                        }
                    });
        } else {
            // Here the Glide request is bound to the context this instance holds rather than to
            // the application context, so it follows that context's lifecycle.
            Glide.with(context)
                    .load(image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            Notification notification=null;
                            // Without a channel, priority HIGH and a null sound are set here. The
                            // vibrate pattern {0} holds only a zero start delay, so nothing
                            // vibrates.
                            notification=new Notification.Builder(context)
                                    .setContentTitle(title)
                                    .setContentText(content2)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(bitmap)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setSound(null)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setSound(null)
                                    .setVibrate(new long[]{0})
                                    .build();

                            notification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;
                            // Uses the same id as the O branch, so replacement works the same way
                            // on every version.
                            manager.notify(NOTICE_ID_MSG,notification);
                        }
                        // A missing or failed avatar still posts the notification, without it.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            onResourceReady(null, null);
                        }
                    });
        }
    }

    //来电话
    public void showCall(String image,String title,String content){

        final String content2 = EmojiUtils.getContent(content);

        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens ChatActivity with the extra "id" set to R.id.main_letter. Its component
        // differs from the one in show, so the two PendingIntents with request code 0 stay
        // distinct.
        Intent intent=new Intent(context, ChatActivity.class);
        Bundle bundle=new Bundle();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bundle.putInt("id", R.id.main_letter);
        intent.putExtras(bundle);
        PendingIntent pendingIntent =PendingIntent.getActivity(context,0,intent,0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "云倾诉来电通知";
            // IMPORTANCE_LOW means that on O and later call notifications show without sound and
            // without heads-up, unlike the IMPORTANCE_HIGH message channel.
            NotificationChannel channel=new NotificationChannel(CHANNEL_ID_CALL,name,NotificationManager.IMPORTANCE_LOW);

            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});

            channel.setBypassDnd(true);        //设置该渠道能否绕过“勿扰模式”
            channel.enableLights(true);         //设置通知是否使用指示灯
            channel.enableVibration(false);        // 设置发出的通知是否使用震动

            Uri defaultSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
            channel.setSound(null,null);

            manager.createNotificationChannel(channel);

            Glide.with(context.getApplicationContext())
                    .load(image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            TextView text = new TextView(context);
                            Notification notification=null;
                            Bitmap mLargeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_phone);

                            notification=new Notification.Builder(context.getApplicationContext(),CHANNEL_ID_CALL)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(mLargeBitmap)
                                    .setContentTitle(title)
                                    .setLargeIcon(resource)
                                    .setAutoCancel(true)
                                    .setContentText(content2)
                                    .setContentIntent(pendingIntent)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setVibrate(new long[]{100, 100})
                                    .build();
                            // Posted under NOTICE_ID_CALL with no extra flags, so only
                            // setAutoCancel makes a tap dismiss it; clearCall cancels it by the
                            // same id.
                            manager.notify(NOTICE_ID_CALL,notification);
                        }
                        // A missing or failed avatar still posts the notification, without it.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            onResourceReady(null, null);
                        }
                    });
        } else {
            Glide.with(context)
                    .load(image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            Notification notification=null;
                            notification = new Notification.Builder(context)
                                    .setContentTitle(title)
                                    .setContentText(content2)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setLargeIcon(bitmap)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setSound(null)
                                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                                    .setSound(null)
                                    .setVibrate(new long[]{0})
                                    .build();
                            manager.notify(NOTICE_ID_CALL, notification);
                        }
                        // A missing or failed avatar still posts the notification, without it.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            onResourceReady(null, null);
                        }
                    });
        }
    }

    //清除所有
    public void clear(){
        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels both fixed ids; cancelling an id with nothing showing does nothing.
        manager.cancel(NOTICE_ID_MSG);
        manager.cancel(NOTICE_ID_CALL);
    }

    //清除来电
    public void clearCall(){
        NotificationManager manager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the call notification and leaves any message notification in place.
        manager.cancel(NOTICE_ID_CALL);
    }
}
