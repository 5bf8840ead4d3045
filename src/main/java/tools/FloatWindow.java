package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.chat.ChatActivity;
import com.jalvinor.qingsu.MainPage;
import com.jalvinor.qingsu.R;
import com.my.MyActivity;

/**
 * The bubble that shows a call going on (its state or time) while another screen is in front. It
 * floats over other apps when the overlay permission is given, else over the screen that made it.
 * A tap reopens the call screen.
 */
public class FloatWindow {

    Context context;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    TextView view;
    boolean show = false;

    public FloatWindow(Context context){
        this.context = context;
    }

    /**
     * False when there is nowhere to show it: no overlay permission and no activity.
     */
    boolean init(){
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
            type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        } else if (context instanceof Activity) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION;
            windowManager = ((Activity) context).getWindowManager();
        } else {
            return false;
        }
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        User user = new User(context);
        view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(13);
        int pad = user.dip2px(8);
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(context.getResources().getColor(R.color.green));
        bg.setCornerRadius(user.dip2px(20));
        view.setBackground(bg);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        setPos();
        return true;
    }

    public void show(String text){
        if (view == null && !init()) return;
        view.setText(text);
        if (!show) {
            try {
                windowManager.addView(view, params);
                show = true;
            } catch (Exception e) {
                MyLog.show("float:" + e.toString());
            }
        }
    }

    /**
     * MainPage keeps its own place (near the top right); the other screens share MyActivity's.
     */
    public void setPos(){
        if (params == null) return;
        if (context instanceof MainPage) {
            params.x = MainPage.x;
            params.y = MainPage.y;
        } else {
            params.x = MyActivity.x;
            params.y = MyActivity.y;
        }
        if (show) windowManager.updateViewLayout(view, params);
    }

    public void close(){
        if (show) {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                MyLog.show("float:" + e.toString());
            }
            show = false;
        }
    }
}
