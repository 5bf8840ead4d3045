/*
 * Lists answers for a user, or the user's favorites when item is "like", in a pull-to-refresh
 * list. The list and its adapter are tied to the shared YunPlayer, so audio in the rows plays
 * through one player. Request extras choose whose answers appear and set the title. Without a nick
 * the screen shows the current user's own answers, and the title button opens a help page.
 * Playback stops on refresh, on a "home" message, and when the screen stops while another activity
 * is on top.
 */
package com.jalvinor.qingsu;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;
import com.player.YunPlayer;

import java.util.List;

import tools.MyLog;
import tools.User;

public class UserAnswerActivity extends MyActivity {
    
    AnswerAdapter adapter;
    Context context;
    MyTitle title;
    public LayoutInflater inflater;
    SwipeRefreshLayout refresh;
    
    MyListView listview;
    
    User user;
    
    String url="";
    
    int pageSize=20;
    
    View title_button;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.user_answer);
        context=this;
        user=new User(this);
        title=(MyTitle)findViewById(R.id.title);
        title_button=findViewById(R.id.title_button);
        
        // Falls back to the signed-in user's id when no uid extra is given.
        String uid=user.Request("uid");
        
        if(uid==null) uid=user.getUID2();
        
        String item=user.Request("item");
        
        if(item==null) item="";
        
        // For example, uid 5 with no item extra gives talk/answer.join.jsp?uid=5&item=&sid=...,
        // followed by the user's own id as myuid.
        url=getString(R.string.server)+"talk/answer.join.jsp?uid="+uid+"&item="+item+"&sid="+user.getSID2()+"&myuid="+user.getUID2();
        MyLog.show(url);
        title_button.setVisibility(View.GONE);
        String nick=user.Request("nick");
        if(nick==null){
            title_button.setVisibility(View.VISIBLE);
            nick="我";
        }
        title.setText(nick+"的回答");
        
        // The "like" view replaces whichever title was set above.
        if(item.equals("like")){
            title.setText("我的收藏");
        }
        
        
        listview=(MyListView)findViewById(R.id.listview);
        YunPlayer.getInstance(context).myListView=listview;
        
        refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        adapter=new AnswerAdapter(context);
        adapter.setListView(listview);
        adapter.setMyListView(listview);
        listview.setData(adapter, url);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {  
              @Override  
              public void onRefresh() { //在这里去获取列表数据
                    // Audio is stopped before the rows are reloaded.
                    StopVoice();
                  listview.ReLoad();
              }  
          });  
    }
    
    
    public void onClick(View v){
        if(v.getId()==R.id.title_button){
            String url=getString(R.string.server)+"doc/note.score.jsp";
            Intent intent = new Intent(context,Web.class);
            Bundle bundle = new Bundle();                 
            bundle.putString("url", url);
            intent.putExtras(bundle);
            context.startActivity(intent);
            overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
        }
    }

    public void onResume() {
        listview.setScroll(true);
        super.onResume();

    }
    
    /**
     * Runs each time the screen becomes visible, pointing the shared player back at this list and
     * adapter.
     */
    public void onStart(){
        listview.setScroll(true);
        YunPlayer.getInstance(context).myListView=listview;
        YunPlayer.getInstance(context).adapter=adapter;
        super.onStart();
    }
    
    /**
     * True only when the class name of the top task's top activity contains this class's simple
     * name. A null list, an empty list or any other exception gives false.
     */
    private boolean isTopActivity() {
        boolean isTopActivity = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null) {
                ComponentName f = runningTaskInfos.get(0).topActivity;
                String className = f.getClassName();
                if (className.contains(context.getClass().getSimpleName())) {
                    isTopActivity = true;
                }
            }
        } catch (Exception e) {
        }
        return isTopActivity;
    }


    public void getMessage(String msg){
        if(msg.equals("home")){
            StopVoice();
        }
        super.getMessage(msg);
    }

    protected void onStop() {
        super.onStop();


        // Playback stops only when isTopActivity reports another activity on top.
        if (!isTopActivity()) {
            StopVoice();
        }
    }

    public void StopVoice(){
        YunPlayer.getInstance(context).Stop();
    }

}
