/*
 * Lists or deletes the files in the cache "pcm" folder. The constructor snapshots the listing
 * once, so show and Start act only on files present then: show toasts their absolute paths or
 * "empty", and Start deletes them on a background thread that posts END to the handler afterwards.
 */
package com.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import tools.MyLog;
import tools.MyToast;
import tools.User;

public class ChatClear {

    static final int DEL = 1;
    static final int END = 2;

    int total = 0;
    int pos = 0;
    public static File cacheDir;
    File[] files;

    File path;

    Context context;
    User user;

    public ChatClear(Context context) {
        this.context = context;
        user = new User(context);

        // Static, so every new instance overwrites the shared folder reference.
        cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/pcm/");
        files = cacheDir.listFiles();
    }

    public void show() {
        if(files==null || files.length==0){
            MyToast.show(context,"empty");
            return;
        }

        String content = "";
        for (int i = 0; i < files.length; i++) {
            content+=files[i].getAbsolutePath()+"\n";
        }

        MyToast.show(context,content);
    }

    public void Start() {
        if(files==null || files.length==0)return;
        if (files.length > 0) {
            new Thread(new Delete()).start();
        }
    }

    /**
     * Bound to the constructing thread's Looper, so End runs there after deletion.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == END) {
                End();
            }
        }
    };

    public void End() {
    }

    class Delete implements Runnable {
        public void run() {

            try {
                total = files.length;
                MyLog.show("size:" + total);
                // Files already removed since the snapshot are skipped by the exists check.
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.exists()) {
                        file.delete();
                    }
                }
                handler.sendEmptyMessage(END);
            } catch (Exception e) {
                MyLog.show("size:error:" + e.toString());
            }
        }
    }
}
