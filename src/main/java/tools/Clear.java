package tools;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.chat.ChatClear;
import com.chat.ChatService;

/**
 * Empties what the app caches: Glide's memory and disk cache (the folder whose size
 * SettingsActivity shows, which also holds the entries of Cache) and the call audio in cache/pcm.
 */
public class Clear {

    Context context;

    public Clear(Context context){
        this.context = context;
    }

    /**
     * Memory is cleared here on the calling (main) thread; the files are deleted on a worker.
     */
    public void Start(){
        Glide.get(context).clearMemory();
        // The call audio stays while a call is up.
        if (ChatService.state.equals("init") || ChatService.state.equals("finish")) {
            new ChatClear(context).Start();
        }
        new Thread() {
            public void run() {
                try {
                    Glide.get(context).clearDiskCache();
                } catch (Exception e) {
                    MyLog.show("clear:" + e.toString());
                }
            }
        }.start();
    }
}
