package com.my;

import android.app.Activity;

import tools.App;

/**
 * Activity registry used by some screens; it hands every activity to App, so App's list is the
 * one that closeAllActivity and closeActvity work on.
 */
public class Manager {
    private static Manager instance;

    public static Manager getInstance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        App.getInstance().addActivity(activity);
    }
}
