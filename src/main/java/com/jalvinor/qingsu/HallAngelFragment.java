/*
 * Hosts the angel hall screen: a server-driven banner above a paged user list that uses
 * HallAngelAdapter. onCreateView shows the cached banner, builds the list and its refresh wiring,
 * then fetches a fresh banner on a worker thread whose result is passed to the handler, which
 * caches and shows it. Pull-to-refresh stops voice playback, reloads the list and refetches the
 * banner, and it is enabled only while the app bar is fully expanded. Voice playback also stops
 * whenever the fragment pauses.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.ralvatia.VoicePlayer;
import com.my.Banner;
import com.syrerix.MyRecyclerView;

import tools.User;
import tools.myURL;

public class HallAngelFragment extends Fragment {
    public LayoutInflater inflater;
    View view;
    View head_view;
    MyRecyclerView listview;
    HallAngelAdapter adapter;
    ImageView banner;
    Banner c_banner;
    View btn_ask;

    Context context;

    User user;

    AppBarLayout AppBarLayout;
    SwipeRefreshLayout refresh;
    View title_status_bar;

    String sid;
    String uid;
    String url = "";

    int pageSize = 20;

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {

        view = _inflater.inflate(R.layout.hall_angel, container, false);
        context = getContext();
        user = new User(context);
        sid = user.getSID2();
        uid = user.getUID2();

        // Version values must be read before getBanner, which puts them in the banner request.
        getVersion();

        title_status_bar = view.findViewById(R.id.title_status_bar);

        banner = view.findViewById(R.id.banner);
        c_banner = view.findViewById(R.id.c_banner);

        btn_ask = view.findViewById(R.id.btn_ask);
        btn_ask.setOnClickListener(click);

        //取出Banner
        String response = user.getCookie2("banner");
        // A cached banner is shown at once only if it is longer than 100 characters; a shorter or
        // empty cache is skipped, and the banner waits for the network fetch.
        if(response.length()>100) {
            c_banner.setData(response);
        }

        //列表
        initURL();

        // listview is assigned inside initURL, so that call has to come before setRefresh here.
        refresh = view.findViewById(R.id.refresh);

        listview.setRefresh(refresh);

        //刷新监听
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Playback stops before the reload so no bar keeps playing for a row that is about
                // to be replaced.
                StopVoice();
                listview.ReLoad();
                getBanner();
            }
        });

        getBanner();

        return view;
    }

    public void getBanner() {

        String role = user.getCookie("role");
        String brand = Build.BRAND.toLowerCase();
        String appid = context.getPackageName();
        String aid = user.getAid();
        // The request carries identity, version, role, brand and package name; the t timestamp
        // makes every URL unique so a cached response is not reused.
        String url = context.getString(R.string.server) + "hall/banner.jsp?uid="+uid+"&version_code="+version_code+
                "&version_name="+version_name+"&aid="+aid+"&role="+role+"&brand="+brand+"&appid="+appid+"&t="+System.currentTimeMillis();


        Log.e("--", url);

        final String finalUrl = url;
        new Thread() {

            @Override
            public void run() {

                String result = myURL.get(finalUrl);
                // A result equal to "error" is treated as failure and reported through the handler
                // as message -1.
                if (result.equals("error")) {
                    handler.sendEmptyMessage(-1);
                    return;
                }
                // The result is passed on through the shared response field, and GET tells the
                // handler to apply it.
                response = result;
                handler.sendEmptyMessage(GET);
            }
        }.start();
    }

    String response = "";

    static final int GET = 1;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment; getBanner2 touches views there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case GET://获取
                    getBanner2();
                    break;

                case -1:
                    user.NetError();
                    break;
            }
        }
    };

    public void getBanner2(){
        // Caches the response under "banner" so the next onCreateView can show it before any
        // network reply.
        user.setCookie("banner", response);
        c_banner.setData(response);
    }

    public void initURL(){

        String uid = user.getUID2();

        // Reads the UID again instead of using the field, and requests hall entries of type angel
        // for that user.
        url = getString(R.string.server)+"hall/get.jsp?type=angel&uid="+uid;

        listview = (MyRecyclerView) view.findViewById(R.id.listview);
        listview.setLayoutManager(new LinearLayoutManager(context));

        adapter = new HallAngelAdapter(context, listview);

        //下拉监听
        AppBarLayout = view.findViewById(R.id.AppBarLayout);
        AppBarLayout.addOnOffsetChangedListener(listener);

        listview.setData(adapter, url);

    }

    // 定义一个监听器
    AppBarLayout.OnOffsetChangedListener listener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Offset 0 means the app bar is fully expanded; pull-to-refresh works only then and is
            // disabled at any other offset.
            if(verticalOffset == 0){
                refresh.setEnabled(true);
            }else{
                refresh.setEnabled(false);
            }
        }
    };



    int top_height;

    public int dip2px(float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
        // plus 0.5 gives 5.0, so the result is 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public void StopVoice(){
        VoicePlayer.getInstance(context).stop();
        VoicePlayer.getInstance(context).voice_stop();

        // Resets the shared player's cur and playing fields after stopping it.
        VoicePlayer.getInstance(context).cur = "-1";
        VoicePlayer.getInstance(context).playing = false;

        // The adapter is null until initURL has run; once it exists, every record's play flag is
        // cleared and the last tapped bar is also stopped directly.
        if(adapter!=null) {
            adapter.StopAllVoice();

            if(adapter.voiceBar!=null){
                adapter.voiceBar.stop();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment stops all voice playback.
        StopVoice();
    }

    View.OnClickListener click = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          switch(view.getId()){
              case R.id.btn_ask:

                  // Opens AskActivity with an empty bundle; context must be an Activity for the
                  // transition call.
                  Intent intent = new Intent(context, AskActivity.class);
                  Bundle bundle = new Bundle();
                  intent.putExtras(bundle);
                  context.startActivity(intent);
                  ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);

                  break;
          }
      }
    };

    int version_code = 0;
    String version_name = "";
    public void getVersion() {
        //版本
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // On any failure both values stay at 0 and the empty string, and the banner request is
            // sent with those.
            version_code = packageInfo.versionCode;
            version_name = packageInfo.versionName;
        }catch (Exception e){

        }

    }

    //刷新页面
    public void Refresh(){
        // listview is null until onCreateView has run, so a refresh before that does nothing.
        if(listview!=null){
            listview.ReLoad();
        }
    }
}
