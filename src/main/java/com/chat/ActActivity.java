/*
 * Routes on arrival: the screen closes itself at once and opens the chat screen when
 * ChatService.state is "chat", otherwise the main screen, with no transition animation.
 */
package com.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.MyActivity;
import com.jalvinor.qingsu.MainActivity;
import com.jalvinor.qingsu.R;

public class ActActivity extends MyActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act);

        if(ChatService.state.equals("chat")){
            finish();
            startActivity(new Intent(context,ChatActivity.class));
            ((Activity)context).overridePendingTransition(0,0);
        }else{
            finish();
            startActivity(new Intent(context,MainActivity.class));
            ((Activity)context).overridePendingTransition(0,0);
        }

    }
}
