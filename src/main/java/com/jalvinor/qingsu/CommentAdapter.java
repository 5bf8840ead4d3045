/*
 * Fills a list of comment rows from the JSON objects in the inherited array and reuses each row's
 * child views through a holder stored in the view tag. Each row shows nick, time and rendered
 * content, plus a score, remark and action button that stay hidden when their strings are empty.
 * Taps on the avatar or nick open a user page for the uid carried in the view's content
 * description. The button's tag holds the row index, so its listener can reread that row's JSON. A
 * confirmed "hide" or "show" action runs Update on a background thread, whose reply reaches the
 * handler and is shown as an alert.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dialog.CommentDialog;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.RoundImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class CommentAdapter extends MyAdapter {

    public Context context;
    public LayoutInflater inflater;
    User user;
    int yellow, grey;
    /**
     * Set by btn_click to the index of the row whose button was tapped most recently.
     */
    int p;                              // 当前point of list view
    /**
     * The confirm callback in btn_click reads this field when OK is pressed, not when the dialog
     * opens, so it holds the id from the latest button tap.
     */
    String comment_id;

    public CommentAdapter(Context context) {
        this.context = context;
        // The User helper and both colours are resolved once here and shared by every row.
        this.user = new User(context);
        this.inflater = LayoutInflater.from(context);
        this.yellow = context.getResources().getColor(R.color.yellow);
        this.grey = context.getResources().getColor(R.color.grey);
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        // Every field starts as "" because a missing key throws and ends parsing at that key. For
        // example, if "score" is absent, score, remark, btn_act and btn_text all stay "", so the
        // score, remark and button are all hidden.
        String uid="", nick="", head="", content="", time="", score = "", remark="", btn_act = "", btn_text = "";
        try {
            final JSONObject get=array.get(i);
            uid = get.getString("uid");                                     // uid
            nick = get.getString("nick");                                   // 评论人昵称
            head = get.getString("head") + "?t=1";                             // 头像
            content = get.getString("content");                             // 评论
            time = get.getString("time");                                   // 时间
            score = get.getString("score");                                   // 评分，若为空，不显示评分
            remark = get.getString("remark");                                 // 备注
            // The remark arrives URL-encoded; for example "a%20b" or "a+b" both decode to "a b".
            remark = URLDecoder.decode(remark,"UTF-8");                   // 解码
            btn_act = get.getString("btn_act");                             // 按钮动作
            btn_text = get.getString("btn_text");                             // 按钮文字，为空，不显示


        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
        }

        Cache cacheView = null;
        // A null view means there is no row to reuse, so the layout is inflated and its lookups
        // are cached once. A recycled view keeps the previous row's visibility and text, which is
        // why every optional view below is set to GONE or VISIBLE explicitly.
        if (view == null) {
            cacheView = new Cache();
            view = inflater.inflate(R.layout.comment_item, viewGroup, false);

            cacheView.head = view.findViewById(R.id.head);
            cacheView.nick = view.findViewById(R.id.nick);
            cacheView.content = view.findViewById(R.id.content);
            cacheView.time = view.findViewById(R.id.time);
            cacheView.score = view.findViewById(R.id.score);
            cacheView.btn = view.findViewById(R.id.btn);
            cacheView.remark = view.findViewById(R.id.remark);
            view.setTag(cacheView);

        } else {
            cacheView = (Cache) view.getTag();
        }

        // 显示
        cacheView.nick.setText(nick);
        cacheView.time.setText(time);
        cacheView.content.setText(user.readHTML(content));
        cacheView.content.setMovementMethod(LinkMovementMethod.getInstance());//不设置那么点击没反应
        cacheView.content.setFocusable(false);//不设置没法点击
        // An empty score hides the view. VISIBLE must be restored here, because a recycled row may
        // have been hidden for an earlier item.
        if(score.equals("")) {
            cacheView.score.setVisibility(View.GONE);
        } else {
            cacheView.score.setVisibility(View.VISIBLE);
            cacheView.score.setText(score);
        }
        if(remark.equals("")) {
            cacheView.remark.setVisibility(View.GONE);
        } else {
            cacheView.remark.setVisibility(View.VISIBLE);
            cacheView.remark.setText(remark);
        }

        // 头像
        Glide.with(context.getApplicationContext()).load(head).placeholder(R.drawable.empty_circle).into(cacheView.head);
        // The uid is carried in the content description, so one shared listener can serve every
        // row without holding row state.
        cacheView.head.setContentDescription(uid);                  // 传uid
        cacheView.head.setOnClickListener(user_click);              // 设置监听器
            // 昵称
        cacheView.nick.setContentDescription(uid);                  // 传uid
        cacheView.nick.setOnClickListener(user_click);              // 设置监听器

        // 按钮
        cacheView.btn.setTag(i);                                    // 确定点击的是哪个按钮，所以就需要打包当前点的编号
        cacheView.btn.setOnClickListener(btn_click);                // 设置监听器
        // The click listener stays attached even when the button is hidden. An empty btn_text only
        // makes the button GONE.
        if(btn_text.equals("")) {
            cacheView.btn.setVisibility(View.GONE);
        } else {
            cacheView.btn.setVisibility(View.VISIBLE);
            cacheView.btn.setText(btn_text);
        }



        return view;

    } //getView

    // Click
        // 头像，昵称
    private View.OnClickListener user_click = new View.OnClickListener() {
        public void onClick(View v) {
            // A uid of "0" opens nothing. The cast below requires the adapter's context to be an
            // Activity.
            String uid = (String) v.getContentDescription();
            if(!uid.equals("0")) {
                Intent intent = new Intent(context, UserActivity.class);
                Bundle bd = new Bundle();
                bd.putString("uid", uid);
                intent.putExtras(bd);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
        }
    };
        // 按钮
    private View.OnClickListener btn_click = new View.OnClickListener() {
        public void onClick(View v) {
            // The row index is read back from the tag, and the row's JSON is refetched from the
            // array at click time.
            p = (Integer) v.getTag();                           // point of list view
            JSONObject get = array.get(p);
            try {
                comment_id = get.getString("id");              // 获取comment id
                String act = get.getString("btn_act");          // button act

                // For "update", the dialog gets the current user's id, the row's uid and talk_id.
                // A "chat" item uses the four-argument setData, while "talk" also passes answer_id
                // and "no". Any other item value shows the dialog without calling setData.
                if (act.equals("update")) {                    //修改
                    String myuid = user.getUID2();
                    String uid = get.getString("uid");
                    String talk_id = get.getString("talk_id");
                    String answer_id = get.getString("answer_id");
                    String item = get.getString("item");
                    CommentDialog dialog = new CommentDialog(context);
                    dialog.SetListener(new CommentDialog.CommentDialogListener() {
                        @Override                                       // 回复后回调
                        public void success(String type, String result) {

                        }
                    });
                    if (item.equals("chat")) dialog.setData("chat", myuid, uid, talk_id);
                    if (item.equals("talk")) dialog.setData("talk", myuid, uid, talk_id, answer_id, "no");
                    dialog.show();
                }
                // "hide" maps to "no" and "show" maps to "yes". The change is sent only when the
                // confirm dialog reports "ok". Any JSONException from a missing key ends the click
                // silently.
                if (act.equals("hide") || act.equals("show")) {        // 显示/隐藏
                    MsgDialog dialog = new MsgDialog(context, "询问", "确定修改吗", "取消", "确定");
                    dialog.listener = (new MsgDialog.MsgDialogListener() {
                        @Override
                        public void Select(String button) {
                            if (button.equals("ok")) {
                                String show = "";
                                if(act.equals("hide")) show = "no";
                                if(act.equals("show")) show = "yes";
                                Update(comment_id, "show", show);
                            }
                        } //clickListener
                    });
                    dialog.show();
                }
            } catch (JSONException e) {
            }
        } //click
    };


    /**
     * Holds the looked-up child views of one row, so a recycled view skips findViewById.
     */
    private final class Cache { //Optimize ListView
        public RoundImageView head;
        public TextView nick, content, time;
        TextView score, remark, btn;
    }

    // 触发数据更新
    String response = "";
    /**
     * Values are concatenated into the query string without encoding. The t parameter uses the
     * current millisecond time, so repeated requests never share a URL.
     */
    public void Update(final String comment_id, final String item, final String content) {
        final String url = context.getString(R.string.server) + "comment/update.jsp?id=" + comment_id + "&myuid=" + user.getUID2() + "&item=" + item + "&content=" + content + "&t="+System.currentTimeMillis();
        MyLog.show(url);
        new Thread() {
            @Override
            public void run() {
                // The reply is written to the shared response field. UPDATE is posted whatever the
                // outcome, so Update2 shows error text too.
                response = myURL.get(url);
                handler.sendEmptyMessage(UPDATE);
            }
        }.start();
    }

    static final int UPDATE = 1;
    /**
     * Created with no Looper, so messages run on the thread that built the adapter.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case UPDATE:
                    Update2();
                    break;
            }
        }
    };


    public void Update2() {
        // Shows the server's raw reply as the alert text.
        Alert.show(context, response);
    }

}
