package com.set;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.dialog.MsgDialog;

/**
 * Asks a counsellor to let the app run unrestricted by battery optimisation, so calls still
 * arrive with the screen off.
 */
public class Power {

    private static Power instance;
    Context context;

    public Power(Context context) {
        this.context = context;
    }

    /**
     * The dialog needs the current screen, so each call takes the context given.
     */
    public static Power getInstance(Context context) {
        if (instance == null) {
            synchronized (Power.class) {
                instance = new Power(context);
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Does nothing when the app is already exempt, or below Android 6, which has no such limit.
     */
    public void check() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) return;

        MsgDialog dialog = new MsgDialog(context, "提示", "为确保及时接听电话，请允许应用忽略电池优化，在后台保持运行", "以后再说", "去设置");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String action) {
                if (action.equals("ok")) {
                    Set();
                }
            }
        };
        dialog.show();
    }

    /**
     * The direct request first; where a phone refuses it, the list of all apps.
     */
    public void Set() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }
}
