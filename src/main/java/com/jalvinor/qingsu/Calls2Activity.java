/*
 * Shows a pull-to-refresh list of calls, keyed by the session id, in a MyRecyclerView with a
 * vertical LinearLayoutManager and a Calls2Adapter. A swipe calls ReLoad on the list view. A
 * separate test routine posts handler messages from a worker thread, and each message closes Say.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.Manager;
import com.my.MyActivity;
import com.syrerix.MyRecyclerView;

import tools.Say;
import tools.User;

public class Calls2Activity extends MyActivity{
    SwipeRefreshLayout refresh;
    User user;
    Context context;
    public LayoutInflater inflater;
    String url="";
    int pageSize=20;
    MyRecyclerView listview;
    Calls2Adapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Manager.getInstance().addActivity(this);
        setContentView(R.layout.calls2);
        context=this;
        user=new User(this);
        String sid=user.getSID();
        url=getString(R.string.server)+"home/calls.jsp?sid="+sid;
        listview=(MyRecyclerView)findViewById(R.id.listview);
        // The layout manager is set before data, since a RecyclerView lays out no items without
        // one.
        listview.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps this list view, and the list view then receives the adapter with the
        // endpoint URL.
        adapter=new Calls2Adapter(context,listview);
        listview.setData(adapter,url);
        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                listview.ReLoad();
            }
        });

    }

    int n=0;
    public void test(){
        new Thread(){
            @Override
            public void run(){
                // Five iterations post five messages, so Say.close runs five times on the
                // handler's thread. The counter n is raised on the worker thread.
                for(int i=0;i<5;i++){
                    Log.i("1","------------------>"+i);
                    n++;
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * The handler ignores msg.what, so every message it receives closes Say.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            Say.close();
        }
    };
}
