/*
 * Shows a refreshable list of talk entries filtered by topic type, with a popup menu for picking
 * the topic. onCreate starts a background fetch of the topics. getInfo2 keeps the parsed array in
 * jsons and joins the names into the comma-separated string the menu shows. The list is bound to a
 * URL built from uid, item, type and the class name. Picking a menu entry maps the name back to
 * its type through jsons, clears the list and rebinds it.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.MenuView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.BarUtils;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class ApplyAskActivity extends AppCompatActivity {
    MyListView listview;
    AskAdapter adapter;
    Context context;
    SwipeRefreshLayout refresh;
    String url;
    String response;
    MenuView menuView;
    /**
     * Stays null until getInfo2 parses the topic reply; setName searches it.
     */
    JSONArray jsons=null;

    String item="apply";
    /**
     * "0" is the starting type and also the value setType falls back to.
     */
    String type="0";

    User user;
    String uid;
    /**
     * Example: topic names A, B and C become "A,B,C"; this string is what the popup menu receives.
     */
    String topic = ""; //话题
    View photos_select;
    TextView select_text;

    static final int INFO=1;

    /**
     * Only INFO has a case, so a -1 from getInfo is dropped and topic keeps its current value.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what==INFO) {
                getInfo2();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置主题外观
        BarUtils.setBarMainPage(this);
        setContentView(R.layout.apply_ask);

        context=this;
        user=new User(this);
        uid=user.getUID2();

        photos_select=findViewById(R.id.photos_select);
        select_text = findViewById(R.id.select_text);
        menuView=new MenuView(context);

        //取得话题
        url = getString(R.string.server) + "talk/type.jsp?t=" + System.currentTimeMillis();
        getInfo();
        listview=findViewById(R.id.listview);
        adapter=new AskAdapter(context);


        refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
        listview.setRefresh(refresh);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

        initURL();

    }
    public void initURL(){
        // cls is the simple name of context's class, which is "ApplyAskActivity" here because
        // context is this.
        String url=getString(R.string.server)+"talk/list.jsp?uid="+uid+"&item="+item+"&type="+type+"&cls="+context.getClass().getSimpleName();
        MyLog.show(url);
        listview.setData(adapter,url,10);
    }

    public void setType(String t) {
        // The list is cleared before the URL changes so that rows from the previous type are not
        // kept.
        listview.Clear();
        type=t;
        // null, "null", "", and "my" all become "0". Example: setType("my") rebuilds the URL with
        // &type=0.
        if(type==null) type="0";
        if(type.equals("null")) type="0";
        if(type.equals("")) type="0";
        if(type.equals("my")) type="0";

        initURL();
    }

    /**
     * No listener in this class points here. The switch finishes the activity for title_back and
     * opens the topic menu for photos_select.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.photos_select:
                More(photos_select);
                break;
        }
    }


    public void setName(String val){
        select_text.setText(val);
        //同步更改type
        String t="0";
        try {
            // Every entry is compared, so the last matching name sets t. With no match t stays
            // "0", and a JSONException keeps whatever t held so far.
            for (int i = 0; i < jsons.length(); i++) {
                JSONObject j = jsons.getJSONObject(i);
                String name = j.getString("name");
                if (name.equals(val)) t=j.getString("type");
            }
        } catch (JSONException e) {
        }
        setType(t);
    }

    //更多 小方框
    public void More(View view){
        int [] xy=new int[2];
        view.getLocationOnScreen(xy);

        //计算方框位置
        menuView.setLocation(view.getWidth(),view.getHeight(),xy[0],xy[1]-dip2px(10));

        View.OnClickListener MoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each menu item carries its topic name in its content description.
                String name=view.getContentDescription().toString();

                //按所选话题筛选列表
                setName(name);

                menuView.close();
            }
        };//onClickListener

        menuView.showMenu(topic,MoreListener);
    }



    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 1.5 gives (int)15.5, which is
        // 15.
        return (int) (dpValue * scale + 0.5f);
    }

    public void getInfo(){
        Thread thread=new Thread(){
            @Override
            public void run(){
                response= myURL.get(url);

                //失败
                if(response.equals("error")) handler.sendEmptyMessage(-1);
                    //成功
                else handler.sendEmptyMessage(INFO);
            }
        };

        thread.start();
    }

    public void getInfo2(){
        try {
            jsons=new JSONArray(response);
            for (int i = 0; i < jsons.length(); i++) {
                JSONObject j = jsons.getJSONObject(i);
                if(i==0){
                    // Names are appended to topic without clearing it first. A parse error keeps
                    // the names already added.
                    topic=topic+j.getString("name");
                }else{
                    topic=topic+","+j.getString("name");
                }
            }
        } catch (JSONException e) {
        }
    }

}
