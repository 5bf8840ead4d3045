package tools;

import android.util.Log;

public class MyLog {

    static final String TAG = "MyLog";

    public static void show(String msg){
        Log.i(TAG, String.valueOf(msg));
    }
}
