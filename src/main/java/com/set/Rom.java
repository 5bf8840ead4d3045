package com.set;

import android.os.Build;

/**
 * The name of the phone's system (ROM), from its maker: miui, emui, coloros, ... A maker not
 * listed gives its own lowercase name.
 */
public class Rom {

    public String rom = "";

    public Rom() {
        String brand = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        if (brand.contains("huawei") || brand.contains("honor")) {
            rom = "emui";
        } else if (brand.contains("xiaomi") || brand.contains("redmi")) {
            rom = "miui";
        } else if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            rom = "coloros";
        } else if (brand.contains("vivo") || brand.contains("iqoo")) {
            rom = "funtouch";
        } else if (brand.contains("meizu") || Build.DISPLAY.toLowerCase().contains("flyme")) {
            rom = "flyme";
        } else if (brand.contains("samsung")) {
            rom = "oneui";
        } else {
            rom = Build.MANUFACTURER.toLowerCase();
        }
    }
}
