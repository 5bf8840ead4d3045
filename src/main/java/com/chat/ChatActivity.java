package com.chat;

import android.os.Bundle;

import com.my.MyActivity;

public class ChatActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ChatService.state.equals("init") || ChatService.state.equals("finish")) {
            finish();
        }
    }
}
