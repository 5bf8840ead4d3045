/*
 * Lists questions for a user, or favorites when item is "like", in a pull-to-refresh list drawn by
 * AskAdapter. Request extras pick the viewed user, the item (default "user") and the title.
 * Without a nick the screen shows the current user's own questions, and the title button opens
 * AskActivity. Voice playback stops whenever the screen pauses.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.ralvatia.VoicePlayer;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.User;

public class UserAskActivity extends MyActivity {

    Context context;
    MyTitle title;
    public LayoutInflater inflater;
    SwipeRefreshLayout refresh;
    MyListView listview;
    AskAdapter adapter;
    String url="";
    int pageSize=20;
    User user;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.user_ask);
        context=this;
        user=new User(this);
        title=(MyTitle)findViewById(R.id.title);
        // The value sent as uid is the signed-in user's id; the viewed user goes in uid2.
        String sid=user.getUID2();
        String uid=user.Request("uid");
        if(uid==null) uid=user.getUID2();

        String item=user.Request("item");

        if(item==null) item="user";

        url=getString(R.string.server)+"talk/list.jsp?uid="+sid+"&uid2="+uid+"&item="+item+"&type=0";

        String nick=user.Request("nick");
        View title_button=findViewById(R.id.title_button);
        // A missing nick marks the user's own list, the only case that shows the title button.
        if(nick==null){
            title_button.setVisibility(View.VISIBLE);
            nick="我";
        }else{
            title_button.setVisibility(View.GONE);
        }
        title.setText(nick+"的提问");

        if(item.equals("like")){
            title.setText("我的收藏");
        }

        listview=(MyListView)findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter=new AskAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { //在这里去获取列表数据

                listview.ReLoad();
            }
        });
    }

    public void onClick(View v){
        if(v.getId()==R.id.title_button){
            Intent intent = new Intent(context,AskActivity.class);
            context.startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        }
    }

    /**
     * Stopping in onPause silences playback as soon as another activity comes to the front, even
     * if it only partly covers this one.
     */
    protected void onPause() {
        super.onPause();
        StopVoice();
    }

    /**
     * Stops the adapter's rows and the shared VoicePlayer, then resets its current item to "-1"
     * and clears its playing flag. The adapter is checked for null first.
     */
    public void StopVoice(){
        if(adapter!=null){
            adapter.StopAllVoice();
        }
        VoicePlayer.getInstance(context).stop();
        VoicePlayer.getInstance(context).cur="-1";
        VoicePlayer.getInstance(context).playing=false;
    }
}
