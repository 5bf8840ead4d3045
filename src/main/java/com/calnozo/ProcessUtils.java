package com.calnozo;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

    /**
     * Whether a service of this app with that class name is running. Newer Android lists only the
     * caller's own services, which is all this asks about.
     */
    public static boolean isRunningService(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        if (list == null) return false;
        for (ActivityManager.RunningServiceInfo info : list) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
