package tools;

import android.util.Log;

public class CrashHandler {

    static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    public static CrashHandler getInstance(){
        if (instance == null) {
            synchronized (CrashHandler.class) {
                instance = new CrashHandler();
            }
        }
        return instance;
    }

    public void add(Exception e){
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
