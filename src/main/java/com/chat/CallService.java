/*
 * Keeps one lazily created CallService in a static field, handed out by the synchronized
 * getInstance.
 */
package com.chat;

import android.telecom.InCallService;

public class CallService extends InCallService {

    private static CallService instance;

    public static synchronized CallService getInstance() {
        if (instance == null) {
            instance = new CallService();
        }
        return instance;
    }

}
