/*
 * Shows a paged grid of gifts and sends the chosen one from the signed-in user to another user.
 * onCreate reads both ids, and Nick fetches both nicknames and the gift categories on a background
 * thread. Each network thread reports to handler, which runs the follow-up on the main thread:
 * Nick2 reveals the category radios and loads page one, and PageLoaded appends each page. Scroll
 * and touch events call NextCheck for further pages, with lock allowing one load at a time.
 * Tapping a gift opens a dialog that calls send, and an ok reply posts a feed entry.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.chat.ChatService;
import com.dialog.GiftDialog;
import com.dialog.MsgDialog;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Title;
import tools.User;
import tools.myURL;

public class GiftActivity extends Activity {
    Context context;

    LinearLayout gift_footer;
    GridView gridview;

    /**
     * Holds every page loaded for the current category, in order, so a grid position is also an
     * index here, which send and the click listener rely on; jsons2 holds only the latest page.
     */
    JSONArray jsons = new JSONArray();
    JSONArray jsons2 = null;

    LinearLayout loading;

    /**
     * Written by the background threads in Nick, PageLoad and FeedAdd, and read on the main thread
     * by Nick2 and PageLoaded after handler delivers the matching message.
     */
    String response;
    String sid;
    String uid = "";
    /**
     * The receiver's id; the default is replaced in onCreate, and send compares it with uid to
     * block gifts to oneself.
     */
    String uid2 = "1";
    String nick = "";
    String nick2 = "";

    String pic = "";
    String name = "";
    String file2 = "";
    String price = "";

    View footer;
    /**
     * page starts at 1; next is true when the last page came back full, and lock blocks NextCheck
     * while a page is loading.
     */
    int page = 1;
    int pageSize = 30;
    int last = 0;
    boolean next;
    boolean lock;

    GiftAdapter2 adapter = null;

    String type = "";
    String msg = "";

    boolean pvt = false;
    /**
     * Overwritten in send with "private" or "public" from pvt, and that value is what FeedAdd
     * writes into the feed content.
     */
    String way = "赠送";

    /**
     * Position in jsons of the last tapped gift; -1 until a tap, and send refuses to run while it
     * is -1.
     */
    int cur = -1;

    TextView gift_to;

    /**
     * Codes for handler.what; -1 is used separately for network errors.
     */
    static final int GIFT = 0;
    static final int SEND = 1;
    static final int NICK = 2;

    Title title;
    User user;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift);
        context = this;

        user = new User(GiftActivity.this);

        title = (Title) findViewById(R.id.title);
        loading = (LinearLayout) findViewById(R.id.loading);
        gift_to = (TextView) findViewById(R.id.gift_to);

        uid = user.getUID();
        sid = user.getSID();

        uid2 = user.Request("uid");

        gridview = (GridView) findViewById(R.id.gridview);
        footer = LayoutInflater.from(context).inflate(R.layout.list_foot, null);

        adapter = new GiftAdapter2(context, gridview);

        gridview.setAdapter(adapter);

        gift_footer = (LinearLayout) findViewById(R.id.gift_footer);

        // lock starts true so scroll events on the empty grid cannot request pages before Nick2
        // loads the first one; only PageLoaded clears it.
        next = false;
        lock = true;

        // Starts the chain: the first gift page is requested only after this reply is handled in
        // Nick2.
        Nick();

        gridview.setOnScrollListener(new ScrollListener());
        gridview.setOnTouchListener(new TouchListener());
        gridview.setOnItemClickListener(new ItemClickListener());

        initRadio();
    }


    public void initRadio() {
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton radioButton = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                String type = "";

                // Only radios given a tag by Nick2 carry a category, so an untagged button changes
                // nothing.
                if (radioButton.getTag() != null) {
                    type = radioButton.getTag().toString();

                    GiftActivity.this.type = type;
                    // A new category discards the accumulated gifts, restarts at page 1 and
                    // relocks, so its list replaces the old one instead of being appended.
                    GiftActivity.this.jsons = new JSONArray();
                    page = 1;
                    lock = true;

                    PageLoad();
                }

            }
        });
    }

    public void Nick() {
        new Thread() {
            @Override
            public void run() {
                String url = getString(R.string.server) + "gift/nick.jsp?uid=" + uid + "&uid2=" + uid2;
                response = myURL.get(url);
                // The code treats the string "error" as the failure marker; -1 makes handler show
                // a network error.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(NICK);
                }
            }
        }.start();
    }


    //显示昵称，并按返回的分类显示隐藏的radio
    public void Nick2() {

        RadioButton vip = (RadioButton) findViewById(R.id.radio1);
        RadioButton svip = (RadioButton) findViewById(R.id.radio2);
        RadioButton hvip = (RadioButton) findViewById(R.id.radio3);
        RadioButton vip4= (RadioButton) findViewById(R.id.radio4);
        RadioButton vip5 = (RadioButton) findViewById(R.id.radio5);
        RadioButton svip6 = (RadioButton) findViewById(R.id.radio6);
        RadioButton hvip7 = (RadioButton) findViewById(R.id.radio7);
        RadioButton hvip8 = (RadioButton) findViewById(R.id.radio8);
        try {
            // Needs nick, nick2 and type1 to type8 with name1 to name8; any missing key throws,
            // and the catch shows a toast and skips PageLoad, so no gifts load.
            JSONObject df = new JSONObject(response);
            nick = df.getString("nick");
            nick2 = df.getString("nick2");
            gift_to.setText("送给:" + nick2);

            title.setText("送礼物给" + nick2);

            String type1 = df.getString("type1");
            String name1 = df.getString("name1");

            String type2 = df.getString("type2");
            String name2 = df.getString("name2");

            String type3 = df.getString("type3");
            String name3 = df.getString("name3");

            String type4 = df.getString("type4");
            String name4 = df.getString("name4");

            String type5 = df.getString("type5");
            String name5 = df.getString("name5");

            String type6 = df.getString("type6");
            String name6 = df.getString("name6");

            String type7 = df.getString("type7");
            String name7 = df.getString("name7");

            String type8 = df.getString("type8");
            String name8 = df.getString("name8");

            // The first category becomes the initial list even when it is empty, in which case
            // list.jsp gets an empty type.
            type = type1;

            // Each non-empty typeN reveals radio N, labels it with nameN and stores the type in
            // its tag for initRadio's listener; radios with empty types keep their layout
            // visibility.
            if (!type1.equals("")) {
                vip.setVisibility(View.VISIBLE);
                vip.setText(name1);
                vip.setTag(type1);
            }
            if (!type2.equals("")) {
                svip.setVisibility(View.VISIBLE);
                svip.setText(name2);
                svip.setTag(type2);
            }
            if (!type3.equals("")) {
                hvip.setVisibility(View.VISIBLE);
                hvip.setText(name3);
                hvip.setTag(type3);
            }
            if (!type4.equals("")) {
                vip4.setVisibility(View.VISIBLE);
                vip4.setText(name4);
                vip4.setTag(type4);
            }
            if (!type5.equals("")) {
                vip5.setVisibility(View.VISIBLE);
                vip5.setText(name5);
                vip5.setTag(type5);
            }
            if (!type6.equals("")) {
                svip6.setVisibility(View.VISIBLE);
                svip6.setText(name6);
                svip6.setTag(type6);
            }
            if (!type7.equals("")) {
                hvip7.setVisibility(View.VISIBLE);
                hvip7.setText(name7);
                hvip7.setTag(type7);
            }
            if (!type8.equals("")) {
                hvip8.setVisibility(View.VISIBLE);
                hvip8.setText(name8);
                hvip8.setTag(type8);
            }
            PageLoad();
        } catch (JSONException e) {
            user.Toast(e.toString());
        }
    }

    //礼物数据--feed添加
    public void FeedAdd() {
        EditText ea = (EditText) findViewById(R.id.gift_msg);
        String msg = ea.getText().toString();
        // Single-quoted object text naming the gift, sender, picture and way, built from the
        // fields that send filled in just before.
        String content = "{'name':'" + name + "','uid':'" + uid + "','nick':'" + nick + "','url':'" + pic + "','way':'" + way + "'}";

        new Thread() {
            @Override
            public void run() {
                // Current Unix time in seconds, used as the feed item id.
                String id = (System.currentTimeMillis() / 1000) + "";
                Map<String, String> param = new HashMap<String, String>();
                // The entry is posted under the receiver's uid2, and latest is the picture url
                // with "?item=gift" appended.
                param.put("uid", uid2);
                param.put("id", id);
                param.put("item", "gift");
                param.put("title", msg);
                param.put("content", content);
                param.put("latest", pic + "?item=gift");

                String url = getString(R.string.server) + "feed/add.jsp";
                // The reply is only logged; no handler message is sent, so a failed feed post
                // shows nothing to the user.
                response = myURL.post(url, param);
                Log.e("--", "gift-log:" + response);
                Log.e("--", "gift-log:" + uid2);
                Log.e("--", "gift-log:" + nick);
                Log.e("--", "gift-log:" + content);
            }
        }.start();
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.round_loading);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the round loading animation turning at a constant speed.
        animation.setInterpolator(interpolator);

        ImageView loading_icon = (ImageView) loading.findViewById(R.id.loading_icon);
        loading_icon.startAnimation(animation);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    public void PageLoad() {
        showLoading();
        new Thread() {
            @Override
            public void run() {
                // page and type are read when the thread runs, so they must already be set for the
                // wanted page.
                String url = getString(R.string.server) + "gift/list.jsp?&page=" + page + "&type=" + type;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(GIFT);
                }
            }
        }.start();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, closing the popup that send shows during delivery.
            Pop.close();

            switch (msg.what) {
                case -1:
                    user.NetError();
                    hideLoading();
                    break;
                case GIFT:
                    PageLoaded();
                    hideLoading();
                    break;
                case NICK:
                    Nick2();
                    break;
                case SEND:
                    String reply = (String) msg.obj;
                    // "less" means the balance is too low and opens the top-up dialog; "ok" shows
                    // success and posts the feed entry; any other reply causes no visible
                    // reaction.
                    if (reply.equals("less")) {
                        Less();
                    }
                    if (reply.equals("ok")) {
                        Pop.show(context, "ok", "赠送成功");
                        FeedAdd();
                    }
                    if (reply.equals("chat")) {

                    }

                    break;
            }
        }
    };

    public void PageLoaded() {
        // Replies shorter than 10 characters, such as "[]", count as no more gifts: the grid is
        // refreshed and lock stays true, so paging stops until the category changes.
        if (response.length() < 10) {
            adapter.setJSONS(jsons);
            adapter.notifyDataSetChanged();
            hideLoading();
            return;
        }

        try {
            jsons2 = null;
            jsons2 = new JSONArray(response);
            // Only a full page of pageSize rows allows another load: 30 rows sets next, 12 rows
            // clears it.
            if (jsons2.length() < pageSize) {
                next = false;
            } else {
                next = true;
            }

            for (int i = 0; i < jsons2.length(); i++) {
                JSONObject item = jsons2.getJSONObject(i);
                jsons.put(item);
            }
            if (jsons2.length() < pageSize) {
                hideLoading();
            }
        } catch (JSONException e) {

        }
        // Reached also after a malformed reply, keeping whatever rows were appended before the
        // exception.
        adapter.setJSONS(jsons);
        adapter.notifyDataSetChanged();
        // The only place lock is released, once a page with content has been processed.
        lock = false;
    }

    //gridview滚动监听
    private final class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            // onScroll fires many times per gesture; NextCheck's lock keeps this to one request
            // per page.
            NextCheck();
        }

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                NextCheck();
            }
        }
    }

    public void NextCheck() {
        if (lock) return;
        if (!next) return;

        int count = jsons.length();
        last = gridview.getLastVisiblePosition();
        // With 30 gifts loaded and position 29 the last one visible, 29 + 1 >= 30, so page 2 is
        // requested.
        if (last + 1 >= count) {
            showLoading();
            lock = true;
            page = page + 1;
            PageLoad();
        }
    }

    private final class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, final MotionEvent event) {
            int scrollY = gridview.getScrollY();
            Log.i("event.getAction()", event.getAction() + "-" + event.getY());
            // A finger lift also checks for the next page; returning false lets the grid still
            // handle scrolling and item clicks.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                NextCheck();
            }
            return false;
        }
    }

    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // Only the gift_send view sends; other views passed here do nothing.
        if (v.getId() == R.id.gift_send) {
            send();
        }
    }

    //发送选中的礼物
    public void send() {
        String msgs = ChatService.state;
        // Sending to oneself is refused before any gift is read.
        if (uid.equals(uid2)) {
            user.Toast("不能送给自己礼物");
            return;
        }
        if (cur == -1) {
            user.Toast("请选择礼物");
            return;
        }

        String file = "";
        String state = "";
        // The chosen state is stored in way, which is sent to the server and later written into
        // the feed entry.
        if (pvt) {
            state = "private";
        } else {
            state = "public";
        }
        way = state;

        try {
            // Re-reads the selected gift. If it cannot be read, nothing is sent.
            JSONObject item = jsons.getJSONObject(cur);
            file = item.getString("file");
            name = item.getString("name");
            pic = item.getString("pic");
            price = item.getString("price");

        } catch (JSONException e) {
            user.Toast(e.toString());
            return;
        }
        // The popup stays until handler receives any reply, since handleMessage closes it first.
        Pop.show(context, "loading", "赠送中");

        // A final copy so the anonymous thread can capture the file; it shadows the file2 field.
        final String file2 = file;
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sid", sid);
                params.put("uid2", uid2);
                params.put("file", file2);
                // msg is the text the gift dialog passed in before calling send.
                params.put("msg", msg);
                params.put("way", way);
                String url = getString(R.string.server) + "gift/send.jsp";
                String reply = myURL.post(url, params);
                if (reply.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    // The reply travels in the message object rather than the shared response
                    // field.
                    handler.obtainMessage(SEND, reply).sendToTarget();
                }
            }
        }.start();
    }

    public void Less() {
        // No dialog can be built without a context.
        if (context == null) return;

        MsgDialog dialog = new MsgDialog(context, "", "对不起，您的余额不足", "取消", "充值");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String str) {

                // "ok" opens the top-up screen with the open transition; "cancel" does nothing.
                if (str.equals("ok")) {
                    Intent it = new Intent(context, PayActivity.class);
                    context.startActivity(it);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }

                if (str.equals("cancel")) {
                }
            }
        };
        dialog.show();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int arg2, long arg3) {
            // The grid position doubles as the index into jsons, and send reads the gift again
            // from it.
            cur = arg2;

            // If a key is missing, name, pic and price keep values from an earlier tap, and the
            // dialog shows those.
            try {
                JSONObject item = jsons.getJSONObject(arg2);
                file2 = item.getString("file");
                name = item.getString("name");
                pic = item.getString("pic");
                price = item.getString("price");

            } catch (JSONException e) {

            }
            String title = "送" + name + "给" + nick2;
            GiftDialog dialog = new GiftDialog(context, pic, title, price + "元");

            dialog.listener = new GiftDialog.GiftDialogListener() {
                @Override
                public void Select(String str, String value) {
                    // The dialog's text becomes the gift message and send runs at once; the second
                    // value is ignored.
                    msg = str;
                    send();
                }
            };
            dialog.show();
        }
    }
}
