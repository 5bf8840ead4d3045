package tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvinor.qingsu.DownLoadService;

/**
 * A bar over the page that shows how far the update download (DownLoadService) has got.
 */
public class DownloadBar {

    Context context;
    User user;
    TextView view;
    Handler handler = new Handler();

    public DownloadBar(Context context){
        this.context = context;
        user = new User(context);
    }

    /**
     * Shows the progress now and then once a second until the download has ended.
     */
    public void Time(){
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (((Activity) context).isFinishing()) {
                close();
                return;
            }
            if (Show()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * False when there is nothing (more) to show: no download under way.
     */
    boolean Show(){
        if (!DownLoadService.running) {
            close();
            return false;
        }
        String text = "正在下载新版本";
        if (DownLoadService.total > 0) text += " " + (DownLoadService.load * 100 / DownLoadService.total) + "%";
        show(text);
        return true;
    }

    void show(String text){
        if (view == null) {
            view = new TextView(context);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(0xcc222222);
            view.setGravity(Gravity.CENTER);
            int pad = user.dip2px(8);
            view.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.bottomMargin = user.dip2px(60);
            ((Activity) context).getWindow().addContentView(view, params);
        }
        view.setText(text);
    }

    void close(){
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
