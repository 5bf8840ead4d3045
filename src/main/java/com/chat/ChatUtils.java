package com.chat;

import android.content.Context;

import com.jalvinor.qingsu.R;

import tools.Alert;
import tools.User;
import tools.myURL;

/**
 * Asks for a person to review a call that the voice check hung up (oss/check.review.jsp with the
 * check's id). The server's plain-text answer is shown.
 */
public class ChatUtils {

    Context context;
    User user;
    String uid;

    /**
     * A null uid means the signed-in user.
     */
    public ChatUtils(Context context, String uid) {
        this.context = context;
        user = new User(context);
        this.uid = uid == null ? user.getUID2() : uid;
    }

    public void Review(String id) {
        final String url = context.getString(R.string.server) + "oss/check.review.jsp?uid=" + uid + "&id=" + id;
        new Thread() {
            public void run() {
                String response = myURL.get(url);
                if (response.equals("error")) {
                    user.NetError();
                } else {
                    Alert.show(context, response);
                }
            }
        }.start();
    }
}
