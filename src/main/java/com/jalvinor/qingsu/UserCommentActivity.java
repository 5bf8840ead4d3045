/*
 * Shows the comments a user has received in a pull-to-refresh list, with a header that summarises
 * their average score. onCreate takes the user from the "uid" request value, or else falls back to
 * the signed-in user's id with the name "我". It then builds the list URL and gives it to
 * MyListView together with a CommentAdapter; a swipe calls ReLoad. getInfo fetches the score
 * summary on a background thread into response and signals handler. On the main thread, getInfo2
 * parses score and score_num and sizes stars_bg to the matching share of stars_div's width.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.list.MyListView;
import com.my.Load;
import com.my.Manager;
import com.my.MyActivity;
import com.my.MyTitle;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class UserCommentActivity extends MyActivity {
    MyListView listview;
    SwipeRefreshLayout refresh;
    CommentAdapter adapter;
    String url = "";
    MyTitle title;
    public LayoutInflater inflater;
    int pageSize = 20;
    /**
     * Message code for a successful score fetch; -1 marks a network error.
     */
    static final int INFO = 1;
    Context context;
    User user;
    String uid = "", nick = "", response = "";
    View head_view;
    TextView c_score, c_score_num;
    View stars_div, stars_bg;
    JSONObject json;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Manager.getInstance().addActivity(this); //加入Activity管理列表
        setContentView(R.layout.user_comment);
        context = this;
        user = new User(this);

        title = (MyTitle) findViewById(R.id.title);

        // With no uid passed in, the list shows the signed-in user's own received comments.
        if (user.Request("uid") == null) {
            uid = user.getUID2();
            nick = "我";
        } else {
            uid = user.Request("uid");
            nick = user.Request("nick");
        }

        // The t parameter carries the current time, so each request URL differs.
        url = getString(R.string.server) + "comment/list.jsp?uid=" + uid + "&act=receive&t=" + System.currentTimeMillis();
        title.setText(nick + "收到的评价");

        listview = (MyListView) findViewById(R.id.listview);
        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        listview.setRefresh(refresh);

        adapter = new CommentAdapter(context);
        adapter.setListView(listview);
        listview.setData(adapter, url);

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listview.ReLoad();
            }
        });

        //添加头部
        head_view = LayoutInflater.from(context).inflate(R.layout.comment_head, null);
        // The header goes in before getInfo runs, so the views found below already exist when
        // getInfo2 fills them.
        listview.addHeaderView(head_view, null, true);

        c_score = (TextView) head_view.findViewById(R.id.c_score);
        c_score_num = (TextView) head_view.findViewById(R.id.c_score_num);
        stars_div = head_view.findViewById(R.id.stars_div);
        stars_bg = head_view.findViewById(R.id.stars_bg);

        getInfo();
    }

    /*
     * 获取评分
     */
    public void getInfo() {
        // The request runs off the main thread, because Android does not allow network calls
        // there; the result is shared with getInfo2 through the response field.
        new Thread() {
            @Override
            public void run() {
                String info_url = context.getString(R.string.server) + "/comment/info.jsp?t=" + System.currentTimeMillis() + "&uid=" + uid;
                MyLog.show(info_url);
                response = myURL.get(info_url);

                // A response of exactly "error" counts as a network failure; any other text is
                // treated as score JSON.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(INFO);
                }
            }
        }.start();
    }


    /**
     * Created during activity construction on the main thread, so handleMessage, and therefore
     * getInfo2, can safely touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: // 网络错误
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
            }
        }
    };


    /*
     * 解析评分
     */
    public void getInfo2() {
        Load.close();

        try {
            json = new JSONObject(response);
            String score = json.getString("score");
            String score_num = json.getString("score_num");
            c_score.setText(score);
            c_score_num.setText(score_num);

            // The score is out of 5: for a stars_div 200 px wide and a score of "4.0", the width
            // is 200 × 0.8 = 160.
            int width = (int) (stars_div.getWidth() * (Float.parseFloat(score) / 5f));
            // For a full score, 200 equals the div width, so dip2px(2) is taken off, for example 6
            // px at density 3, giving 194.
            if (width == stars_div.getWidth()) {//满
                width = width - dip2px(2f);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stars_bg.getLayoutParams();
            params.width = width;
            stars_bg.setLayoutParams(params);
        } catch (JSONException e) {
            MyToast.show(context, e.toString());
        }

    }

    //根据手机分辨率从dp转成px
    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel: 2 dp at density 2.0 gives 4.0 + 0.5 = 4.5, which is
        // truncated to 4.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
