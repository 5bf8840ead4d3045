package tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A bar over the page that shows how far the update download has got: the DownloadManager
 * request whose id Action.Download keeps under "apk".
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
            if (Show()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * False when there is nothing (more) to show. An ended download is forgotten, so the bar does
     * not come back.
     */
    boolean Show(){
        SharedPreferences sp = context.getSharedPreferences("yunqingsu", Context.MODE_PRIVATE);
        long id = sp.getLong("apk", -1);
        if (id == -1) {
            close();
            return false;
        }
        int status = 0;
        long total = 0, load = 0;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                load = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            }
            cursor.close();
        }
        if (status == 0 || status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            sp.edit().remove("apk").apply();
            close();
            return false;
        }
        String text = "正在下载新版本";
        if (total > 0) text += " " + (load * 100 / total) + "%";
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
