package com.chat;

import android.content.Context;

import java.io.File;

/**
 * The call audio kept on the phone, in cache/pcm/ (the folder Pcm and ChatClear use). Once a
 * call is over only the last call's audio stays, so the folder does not grow call after call.
 */
public class ChatRecord {

    Context context;
    File folder;

    public ChatRecord(Context context) {
        this.context = context;
        folder = new File(context.getCacheDir().getAbsolutePath() + "/pcm/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Keeps the newest file and deletes the older ones.
     */
    public void Last() {
        File[] files = folder.listFiles();
        if (files == null || files.length < 2) return;
        File last = files[0];
        for (File file : files) {
            if (file.lastModified() > last.lastModified()) last = file;
        }
        for (File file : files) {
            if (file != last) file.delete();
        }
    }
}
