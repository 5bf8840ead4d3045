/*
 * Shows one user's profile page and keeps its header, tabs and voice playback in step with
 * scrolling. getInfo renders any cached reply for the uid at once, then fetches a fresh one on a
 * worker thread. The handler passes it to getInfo2 on the main thread, which fills the views and,
 * on its first full parse, starts the answer and comment lists. AppBarLayout offsets drive
 * scroll(), which sets the status-bar colour and cross-fades the banner with the compact title.
 * NestedScrollView positions drive the tab highlight, and tab taps scroll the content. The voice
 * bar is shared with the YunPlayer and VoicePlayer singletons, which are stopped on refresh, on a
 * "home" message and when the activity stops while not on top.
 */
package com.jalvinor.qingsu;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.chat.ChatPermission;
import com.dialog.CallDialog;
import com.dialog.GiftsDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.list.MyNestedScrollView;
import com.list.SimpleListView;
import com.ralvatia.GiftUtils;
import com.ralvatia.VoiceBar;
import com.ralvatia.VoicePlayer;
import com.my.FlowLayout;
import com.my.Load;
import com.my.MyActivity;
import com.my.Star;
import com.my.UserMenu;
import com.my.UserTab;
import com.player.YunPlayer;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.BarUtils;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class UserActivity extends MyActivity {
    AppBarLayout AppBarLayout;
    CoordinatorLayout CoordinatorLayout;
    MyNestedScrollView NestedScrollView;
    SimpleListView listview;
    SimpleListView listview_comment;
    CommentAdapter adapter_comment;
    AnswerAdapter adapter;
    SwipeRefreshLayout refresh;

    ChatPermission chatPermission;
    Context context;

    String uid;
    String myuid;
    String nick = "";
    String url;
    String response = "";
    String role;
    String head = "";
    /**
     * Created lazily by getHandler and used by Run for delayed posts; it is separate from the
     * handler field that receives network replies.
     */
    public Handler handler2;
    User user;
    VoiceBar c_voice;

    String level_img;

    TextView c_nick, c_answer_more;

    ImageView c_head, c_cover;

    View title_status_bar, title_status_bar2, c_title2, c_banner, answer_div,  score_div,talk_div,c_head_outer;

    /**
     * Message codes for handler: INFO carries a profile reply as msg.obj and ANSWER triggers
     * initAnswers. The worker thread in getInfo sends -1 when the request returns "error".
     */
    final static int INFO = 1;
    final static int ANSWER = 2;

    int status_bar_height;

    UserTab tab;
    UserUtils userUtils;
    /**
     * Holds the colour last applied through setStatusColor, so repeated calls with the same value
     * skip BarUtils. The _up colour is used while the header is mostly expanded and is chosen from
     * the cover's brightness; the _down colour is used once it is collapsed.
     */
    String title_status_bar_color = "white";
    String title_status_bar_color_up = "white";
    String title_status_bar_color_down = "black";

    /**
     * Set by setStatusBarHeight to the status-bar height plus 30dp; scroll() subtracts it from the
     * banner height to get the collapse range.
     */
    int banner_min_height = 0;

    private View.OnClickListener voice_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VoiceBar b = (VoiceBar)v;
            b.click();
        }
    };

    /**
     * start ignores an empty voice, otherwise marks the bar as playing and stops the shared
     * YunPlayer. stop always resets the bar whatever the voice value.
     */
    public VoicePlayer.Listener voice_listener = new VoicePlayer.Listener() {
        @Override
        public void start(String voice) {
            if(voice.equals("")){
                return;
            }

            c_voice.start();

            YunPlayer.getInstance(context).Stop();
        }

        @Override
        public void stop(String voice) {
            c_voice.stop();
            if(voice.equals("")){

            }
        }
    };

    /**
     * Cleared while the tab listener scrolls programmatically, so NestedScroll ignores the scroll
     * callbacks those scrollTo calls fire and the tapped tab stays selected.
     */
    boolean scroll_able = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user);

        BarUtils.setBarUserPage(this);

        context = this;

        user = new User(this);

        c_voice = (VoiceBar) findViewById(R.id.c_voice);
        // The bar starts empty and hidden from playback state; getInfo2 later fills it with the
        // profile's voice or hides it when there is none.
        YunPlayer.getInstance(context).setVoiceBar(c_voice);
        c_voice.setData("");
        c_voice.setOnClickListener(voice_click);
        c_voice.setListener(voice_listener);
        c_voice.setContentDescription("-1");
        c_voice.id = "0";

        AppBarLayout = findViewById(R.id.AppBarLayout);
        NestedScrollView = findViewById(R.id.NestedScrollView);
        CoordinatorLayout = findViewById(R.id.CoordinatorLayout);

        AppBarLayout.addOnOffsetChangedListener(listener);
        c_banner = findViewById(R.id.c_banner);
        c_head_outer = findViewById(R.id.c_head_outer);
        c_title2 = findViewById(R.id.c_title2);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        listview = (SimpleListView) findViewById(R.id.listview);
        adapter = new AnswerAdapter(context);
        adapter.user_voice = c_voice;

        adapter.setListView(listview);
        adapter.setMyNestedScrollView(NestedScrollView);
        // Registers this list and adapter with the YunPlayer singleton; onStart sets them again
        // each time the activity starts.
        YunPlayer.getInstance(context).myListView = listview;
        YunPlayer.getInstance(context).adapter = adapter;

        listview_comment = (SimpleListView) findViewById(R.id.listview_comment);
        adapter_comment = new CommentAdapter(context);

        adapter_comment.setListView(listview_comment);

        // uid is the profile being viewed and myuid is the signed-in viewer. Comparing them
        // decides whether follow state is fetched and which mode a head tap opens.
        uid = user.Request("uid");
        myuid = user.getUID2();

        userUtils = new UserUtils(context, uid);
        userUtils.setListener(user_listener);

        c_nick = (TextView) findViewById(R.id.c_nick);

        c_head = (ImageView) findViewById(R.id.c_head);
        c_cover = (ImageView) findViewById(R.id.c_cover);

        title_status_bar = findViewById(R.id.title_status_bar);
        title_status_bar2 = findViewById(R.id.title_status_bar2);
        status_bar_height = getStatusBarHeight(context);

        answer_div = findViewById(R.id.answer_div);

        talk_div = findViewById(R.id.talk_div);
        score_div = findViewById(R.id.score_div);

        tab = (UserTab) findViewById(R.id.tab);

        setStatusBarHeight(status_bar_height);

        c_answer_more = (TextView) findViewById(R.id.c_answer_more);

        setText(R.id.c_uid, "ID:" + uid);

        WindowManager wm_a = this.getWindowManager();
        DisplayMetrics dm_a = new DisplayMetrics();
        wm_a.getDefaultDisplay().getMetrics(dm_a);
        int width_a = dm_a.widthPixels;

        // Sizes the cover to 80% of the screen width, e.g. 1080 px wide gives 864 px high.
        ViewGroup.LayoutParams p = c_cover.getLayoutParams();
        p.height = width_a*800/1000;
        c_cover.setLayoutParams(p);


        // Follow state is only requested when viewing someone else's profile.
        if(!uid.equals(myuid)){
            userUtils.getFollow();
        }

        status_bar_height=getStatusBarHeight(context);
        setStatusBarHeight(status_bar_height);

        userUtils.BlackCheck();

        chatPermission=new ChatPermission(context);
        chatPermission.SetPermissionListener(permissionListener);

        refresh=(SwipeRefreshLayout) findViewById(R.id.refresh);
        // Starts disabled; scroll() enables pull-to-refresh only while the app bar is fully
        // expanded (offset 0).
        refresh.setEnabled(false);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stores null as the cached reply for uid before reloading; getInfo only renders
                // from cache when getCookie returns non-null.
                user.setCookie(uid,null);
                StopVoice();
                getInfo();
            }
        });

        c_nick.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager cm;
                cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies "uid-nick" to the clipboard. Returning false leaves the long press
                // unconsumed.
                cm.setText(uid+"-"+c_nick.getText());
                MyToast.show(context,"昵称已复制");
                return false;
            }
        });

        getInfo();

        NestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                NestedScroll();
            }
        });

        // A tap on the current tab does nothing. Otherwise the app bar is collapsed and the
        // content scrolls to the top (0), to score_div (1) or to talk_div (2).
        UserTab.Listener o=new UserTab.Listener() {
            @Override
            public void Act(int index) {
                if(index==tab.cur){
                    return;
                }

                scroll_able=false;

                int offset=0;

                if(index==0) {
                    AppBarLayout.setExpanded(false);
                    NestedScrollView.scrollTo(0,0);
                }

                if(index==1) {
                    AppBarLayout.setExpanded(false,true);
                    offset=score_div.getTop();
                    NestedScrollView.scrollTo(0,offset);
                }

                if(index==2) {
                    AppBarLayout.setExpanded(false,true);
                    offset=talk_div.getTop();
                    NestedScrollView.scrollTo(0,offset);
                }

                scroll_able=true;
            }
        };

        tab.setListener(o);
    }

    /**
     * Picks the tab from on-screen positions: b is the tab strip's bottom edge. If score_div is
     * still at or below b, tab 0 is used; else if talk_div is, tab 1; otherwise tab 2. Example:
     * tab at y=100 with height 50 gives b=150. With score_div at 400, tab 0. With score_div at 120
     * and talk_div at 300, tab 1. setPosAnim runs only when the index changes.
     */
    public void NestedScroll() {

        if(!scroll_able){
            return;
        }

        int location[]=new int[2];

        // The same array is reused for each getLocationOnScreen call, so each y value is copied
        // out before the next call overwrites it.
        talk_div.getLocationOnScreen(location);
        int title_a = location[1];

        score_div.getLocationOnScreen(location);
        int title_b = location[1];

        tab.getLocationOnScreen(location);
        int title_c = location[1];

        int b = title_c + tab.getHeight();

        Log.e("---", "answer:" + title_a + " " + b);

        if(b<=title_b){
            if(tab.cur!=0){
                tab.setPosAnim(0);
            }
        } else if(b<=title_a){

            if(tab.cur!=1){
                tab.setPosAnim(1);
            }
        } else {

            if (tab.cur != 2) {
                tab.setPosAnim(2);
            }
        }
    }

    AppBarLayout.OnOffsetChangedListener listener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            scroll(verticalOffset);
        }
    };

    /**
     * i is the AppBarLayout vertical offset: 0 when fully expanded and increasingly negative as it
     * collapses; only its absolute value is used below.
     */
    public void scroll(int i) {
        Log.e("--", "--i:" + i);
        if(i == 0) {
            refresh.setEnabled(true);
        } else {
            refresh.setEnabled(false);
        }

        // Switches to the collapsed status colour once the offset reaches the head container's
        // bottom minus 45dp. At density 2 with a bottom of 400 px, that is an offset of 310.
        int color_switch=c_head_outer.getBottom()-dip2px(45);//顶部固定高度
        int offset=Math.abs(i);

        if(offset>=color_switch){
            setStatusColor(title_status_bar_color_down);
        } else {
            setStatusColor(title_status_bar_color_up);
        }

        int collapse_range = c_banner.getMeasuredHeight()-banner_min_height;
        int fade_start=collapse_range/2;
        int fade_end=collapse_range-dip2px(45);

        float qbb = 0f;
        if(offset <= fade_start) {
            qbb = 0f;
        } else if(offset >= fade_end) {
            qbb = 1f;
        } else {
            // Integer math gives a whole percent before scaling. With a 600px banner, a 110px
            // minimum and density 2: collapse_range=490, fade_start=245, fade_end=400; an offset
            // of 300 gives 55*100/155=35, so qbb=0.35. When fade_end <= fade_start the first two
            // branches cover every offset, so this division is never reached with a zero divisor.
            qbb = ((offset - fade_start) * 100 /(fade_end-fade_start)) * 0.01f;
        }

        // Cross-fade: the banner's alpha and the compact title's alpha always sum to 1.
        c_banner.setAlpha(1f - qbb);
        c_title2.setAlpha(qbb);
        title_status_bar2.setAlpha(qbb);
    }

    /**
     * Reacts to UserUtils events: "getInfo" reloads the profile, while the follow events take no
     * action here.
     */
    UserUtils.Listener user_listener=new UserUtils.Listener() {
        @Override
        public void Act(String item) {
            if(item.equals("getInfo")){
                getInfo();
            }

            if(item.equals("follow_yes")){
            }

            if(item.equals("follow_no")){
            }
        }
    };

    /**
     * If a cached reply exists it is rendered at once and the network fetch still follows, so the
     * page is drawn twice. When the cached render parses fully, first becomes false, so no loading
     * dialog appears and the lists start from cached data.
     */
    public void getInfo() {

        String s_cookie=user.getCookie(uid);

        if(s_cookie!=null){
            response=s_cookie;

            getInfo2();
        }

        // The request carries the viewed uid, the user's aid and the viewer's uid.
        url = getString(R.string.server) + "user/info.jsp?uid=" + uid+"&aid="+user.getAid()+"&myuid="+user.getUID2();

        MyLog.show(url);

        if(first){
            Load.show(context);
        }

        final String req_url = url;
        new Thread() {
            public void run() {
                long t=System.currentTimeMillis();
                // Fetched on a worker thread and passed to the main thread in the handler message,
                // where it becomes the response getInfo2 reads. A reply of exactly "error" is
                // reported as a network error.
                final String reply = myURL.get2(req_url);

                MyLog.show("test:"+(System.currentTimeMillis()-t));
                if(reply.equals("error")){
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.obtainMessage(INFO, reply).sendToTarget();

                }
            }
        }.start();
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so
     * handleMessage runs on the main thread where views may be touched. Exceptions from getInfo2
     * here are discarded.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg_compare) {
            switch (msg_compare.what) {
                case INFO:
                    response = (String) msg_compare.obj;
                    try {
                        getInfo2();
                    } catch (Exception e) {

                    }

                    break;
                case ANSWER:
                    initAnswers();
                    break;
                // Network failure: stops the refresh spinner, closes the loading dialog and
                // reports the error through user.
                case -1:
                    refresh.setRefreshing(false);
                    Load.close();
                    user.NetError();
                    break;
            }
            super.handleMessage(msg_compare);
        }
    };

    /**
     * Stays true until getInfo2 gets through a profile that is not hidden. It gates the loading
     * dialog and the one-time list setup.
     */
    boolean first = true;

    /**
     * Every call re-caches response under uid, including when the reply itself came from the
     * cache.
     */
    public void getInfo2() {
        refresh.setRefreshing(false);
        Load.close();

        TextView c_state = (TextView) findViewById(R.id.c_state);

        user.setCookie(uid,response);

        UserMenu c_gift_num = (UserMenu) findViewById(R.id.c_gift_num);
        UserMenu c_feed_num = (UserMenu) findViewById(R.id.c_feed_num);
        UserMenu c_ask_num = (UserMenu) findViewById(R.id.c_ask_num);
        FlowLayout c_flow_cert = (FlowLayout) findViewById(R.id.flow_cert);

        TextView c_score = (TextView) findViewById(R.id.c_score);
        TextView c_score_num = (TextView) findViewById(R.id.c_score_num);
        Star c_star=(Star)findViewById(R.id.c_star);
        TextView c_talk_score = (TextView) findViewById(R.id.c_talk_score);

        try {
            JSONObject object = new JSONObject(response);

            // When hide is "yes", only the header fields (name, head, level, cover, scores, voice)
            // are filled before returning. Stats, tags and lists stay untouched and first stays
            // true.
            String hide = object.getString("hide");

            nick = object.getString("nick");
            setText(R.id.c_nick, nick);
            setText(R.id.c_nick2, nick);

            showHead(object.getString("head"));

            role = object.getString("role");
            level_img = object.getString("level_img");

            ImageView c_level = (ImageView) findViewById(R.id.c_level);
            userUtils.ShowLevel(c_level, level_img);

            String cover = object.getString("cover");
            showCover(cover);

            String score = object.getString("score");
            String score_num = object.getString("score_num");


            c_score.setText(score);
            c_score_num.setText(score_num);

            c_star.setScore(score);

            // The talk score is shown with a fixed suffix appended to the server value.
            c_talk_score.setText(object.getString("talk_score")+"分 ››");

            String voice = object.getString("voice");
            if(voice.equals("")){
                c_voice.setVisibility(View.GONE);
            } else {
                c_voice.setVisibility(View.VISIBLE);
                c_voice.setData(voice);
            }

            // The answer-more tag gets its bundle before the hide check, so SeeAnswer and SeeAsk
            // work on hidden profiles too.
            Bundle bundle = new Bundle();
            bundle.putString("nick", nick);
            bundle.putString("uid", uid);
            c_answer_more.setTag(bundle);

            if (hide.equals("yes")) {
                c_flow_cert.setVisibility(View.GONE);

                return;
            } else {
                c_gift_num.setNum(object.getString("gift_num"));
                c_feed_num.setNum(object.getString("feed_num"));
                c_ask_num.setNum(object.getString("ask_num"));

                int answer_num = object.getInt("answer_num");
                c_answer_more.setText("查看全部" + answer_num + "个回答 ››");
            }

            setText(R.id.fans_num, object.getString("fans_num"));

            String cert = object.getString("cert");

            // Cleared before refilling so a reload does not duplicate the certificate views; the
            // topic tags are handled the same way.
            c_flow_cert.removeAllViews();
            if (cert.equals("")) {
                c_flow_cert.setVisibility(View.GONE);
            } else {
                c_flow_cert.setVisibility(View.VISIBLE);
                c_flow_cert.addCert(cert);
            }

            FlowLayout topic = (FlowLayout) findViewById(R.id.flow_topic);
            topic.removeAllViews();
            String topic_tags = object.getString("topic");
            if (topic_tags.equals("")) {
                topic.setVisibility(View.GONE);
            } else {
                topic.addTags(topic_tags);
            }

            setText(R.id.day_minutes, object.getString("day_minutes"));
            setText(R.id.rank, object.getString("rank"));
            setText(R.id.cust_num, object.getString("cust_num"));
            setText(R.id.avg, object.getString("avg"));
            setText(R.id.total, object.getString("total"));
            setText(R.id.rebuy_rate, object.getString("rebuy_rate"));
            setText(R.id.buy_rate, object.getString("buy_rate"));
            setText(R.id.response_rate, object.getString("response_rate"));

            setText(R.id.score, object.getString("score")+"分");

            setText(R.id.c_play_rate, object.getString("play_rate_text"));
            setText(R.id.c_state, object.getString("state_text"));
            String state_style = object.getString("state_style");

            // state_style sets the status colour: "free" green, "flash" or "super-flash" red,
            // "chatting" yellow, anything else grey.
            int color_text = getResources().getColor(R.color.grey);

            if (state_style.equals("free")) {
                color_text = getResources().getColor(R.color.green);
            }

            if (state_style.equals("flash") || state_style.equals("super-flash")) {
                color_text = getResources().getColor(R.color.red);
            }

            if (state_style.equals("chatting")) {
                color_text = getResources().getColor(R.color.yellow);
            }

            c_state.setTextColor(color_text);

            String address = object.getString("address");
            setText(R.id.file, object.getString("file"));
            setText(R.id.chat_time, object.getString("chat_time"));
            setText(R.id.address, address);
            setText(R.id.c_last, object.getString("last"));

            setText(R.id.school, object.getString("school"));

            String school = object.getString("school");
            View school_div = findViewById(R.id.school_div);
            if (school.equals("")) {
                school_div.setVisibility(View.GONE);
            } else {
                school_div.setVisibility(View.VISIBLE);
            }

            View address_div = findViewById(R.id.address_div);
            if (address.equals("")) {
                address_div.setVisibility(View.GONE);
            } else {
                address_div.setVisibility(View.VISIBLE);
            }

            String introduce = object.getString("introduce");
            // introduce and say arrive URL-encoded and are decoded as UTF-8. setText hides a view
            // whose decoded text is empty, and say_div is hidden as well.
            setText(R.id.c_introduce, URLDecoder.decode(object.getString("introduce"),"UTF-8"));

            String say = object.getString("say");
            say=URLDecoder.decode(object.getString("say") , "UTF-8" );
            setText(R.id.c_say, say);

            if (say.equals("")) {
                hide(R.id.say_div);
            }

            String gender = object.getString("gender");
            ImageView c_gender = (ImageView) findViewById(R.id.c_gender);
            // Any gender value other than "boy" gets the girl icon.
            if (gender.equals("boy")) {
                c_gender.setImageResource(R.drawable.user_boy);
            } else {
                c_gender.setImageResource(R.drawable.user_girl);
            }

            String online = object.getString("online");
            View c_online = findViewById(R.id.c_online);
            if (online.equals("yes")) {
                c_online.setVisibility(View.VISIBLE);
            } else {
                c_online.setVisibility(View.GONE);
            }

            setText(R.id.c_price, object.getString("price"));

            // The answer and comment lists are loaded only on the first full render; later reloads
            // only refresh the fields above.
            if(first){
                initAnswers();
                initScore();
            }

            first = false;
        } catch (JSONException e) {

        } catch(Exception e){
            MyToast.show(context,"getInfo2()-"+e.toString());
        }
    }

    /**
     * Removes any pending post of the same runnable from handler2 before posting it again, so
     * repeated calls restart the delay rather than stacking.
     */
    public void Run(Runnable runnable, long wait) {
        if (handler2 != null) {
            handler2.removeCallbacks(runnable);
        }

        getHandler().postDelayed(runnable, wait);
    }

    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                handler2 = new Handler();
            }
        }

        return handler2;
    }

    /**
     * Hides the view when content is empty but never makes it visible again, so a field hidden by
     * one render stays hidden after a later non-empty one.
     */
    public void setText(int id, String content) {
        TextView v = (TextView) findViewById(id);
        v.setText(content);
        if (content.equals("")) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The URL is kept in head because a tap on the head image passes it to userUtils.ClickHead.
     */
    public void showHead(String url) {
        head = url;
        Glide.with(context.getApplicationContext()).load(head).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                c_head.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * URLs shorter than 4 characters get the bundled cover and a white status bar, recorded in
     * title_status_bar_color. Otherwise the loaded bitmap's brightness picks the expanded-state
     * colour: a light cover gets black, a dark one white.
     */
    public void showCover(String url) {
        if (url.length() < 4) {
            c_cover.setImageResource(R.drawable.user_cover);
            title_status_bar_color="white";
            BarUtils.setStatusColor(this, title_status_bar_color);
        } else {
            Glide.with(context.getApplicationContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                    c_cover.setImageBitmap(bitmap);

                    String b=DarkLight(bitmap);

                    if(b.equals("light")){
                        title_status_bar_color_up="black";
                    }

                    if(b.equals("dark")){
                        title_status_bar_color_up="white";
                    }

                    setStatusColor(title_status_bar_color_up);
                }
            });
        }
    }

    /**
     * Only calls BarUtils when the colour differs from the one last applied.
     */
    public void setStatusColor(String color){
        if(title_status_bar_color.equals(color)){
            return;
        }

        BarUtils.setStatusColor(this, color);
        title_status_bar_color = color;
    }

    /**
     * Samples 10 pixels along the row 10dp from the top, at x = width*i/10 for i=1..10. The last
     * sample lands on width and is pulled back by 2. Example width 1000: x = 100, 200, ..., 900,
     * 998. A darkness sum above 3 (an average above 0.3) means "dark". Any exception, such as a
     * row past the bitmap's height, leaves "light".
     */
    public String DarkLight(Bitmap b) {
        String result="light";
        try {
            int width = b.getWidth();
            int my_h = dip2px(10);
            String ok="";

            double qb=0;

            for(int i=1;i<=10;i++){
                int item_width=width*i/10;
                if(item_width<0){
                    item_width=1;
                }

                if(item_width>=width){
                    item_width=item_width-2;
                }

                ok=ok+"x="+item_width+"-y="+my_h+"-width:"+width+"\\r\\n";

                int pixel=b.getPixel(item_width,my_h);
                qb=qb+getDarkNess(pixel);
            }

            if(qb>3){
                result="dark";
            } else {
                result="light";
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Darkness is 1 minus luma/255 with weights 0.299/0.587/0.114: white gives 0, black 1, pure
     * red 1-0.299=0.701.
     */
    public double getDarkNess(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114
                * Color.blue(color)) / 255;
        return darkness;
    }

    /**
     * Rounds to the nearest pixel: 45dp at density 2.75 is 123.75, plus 0.5 gives 124.25,
     * truncated to 124.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    CallDialog callDialog=null;

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back:
                finish();
                break;
            case R.id.btn_letter:
            case R.id.btn_letter2:
                // A getUID2 of "0" sends the viewer to login instead of opening a letter or a
                // call.
                if(user.getUID2().equals("0")){
                    userUtils.Login();
                    return;
                }
                userUtils.ClickLetter(uid);
                break;
            case R.id.btn_call:
            case R.id.btn_call2:

                if(user.getUID2().equals("0")){
                    userUtils.Login();
                    return;
                }

                // A new dialog is made on each tap and kept in the field, because
                // permissionListener places the call on it after the permission check.
                callDialog =new CallDialog(context,uid);
                callDialog.SetCallListener(new CallDialog.CallDialogListener() {
                    @Override
                    public void call() {
                        chatPermission.Check();
                    }
                });

                callDialog.show();

                break;
            case R.id.gift_send:
                GiftSend();
                break;
            case R.id.c_head:
                // Tapping your own head opens it in "head" mode; anyone else's opens in "show"
                // mode.
                String show_type="show";
                if(myuid.equals(uid)){
                    show_type="head";
                }
                userUtils.ClickHead(head,show_type);
                break;
            case R.id.more:
                userUtils.More(v);
                break;
            case R.id.c_gift_num:
                SeeGift();
                break;
            case R.id.c_ask_num:
                SeeAsk();
                break;
            case R.id.c_feed_num:
                SeeFeed();
                break;
            case R.id.c_answer_more:
                SeeAnswer();
                break;
            case R.id.c_level:
                userUtils.ClickLevel(role);
                break;
            case R.id.score_div:
                SeeComment("chat");
                break;

            case R.id.talk_div:
                SeeComment("talk");
                break;
        }
    }

    /**
     * Reads the platform's status_bar_height dimension by name from the "android" package.
     */
    public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Gives both status-bar spacers the given height and sets the banner's minimum to that height
     * plus 30dp, e.g. 72 px + 60 px = 132 px at density 2.
     */
    public void setStatusBarHeight(int height) {
        title_status_bar.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams p = title_status_bar.getLayoutParams();
        p.height = height;
        title_status_bar.setLayoutParams(p);

        p = title_status_bar2.getLayoutParams();
        p.height = height;
        title_status_bar2.setLayoutParams(p);

        banner_min_height=height+dip2px(30);
        c_banner.setMinimumHeight(banner_min_height);
    }

    public void initAnswers() {
        // Loads only the first page of 6 answers into the embedded list; SeeAnswer opens the full
        // list.
        String url = getString(R.string.server) + "talk/answer.join.jsp?uid=" + uid + "&page=1&page_size=6&myuid=" + user.getUID2() + "&sid=" + user.getSID2();
        MyLog.show(url);
        listview.setData2(adapter, url);
        answer_div.setVisibility(View.VISIBLE);
    }

    public void initScore() {
        // The current time is sent as the t parameter, so each request URL differs.
        String url = getString(R.string.server) + "comment/list.jsp?myuid=" + myuid+"&uid="+uid+"&act=receive&t="+System.currentTimeMillis()+"&item=chat&mode=user";
        MyLog.show(url);
        listview_comment.setData2(adapter_comment, url);
    }

    public void SeeAnswer(){
        // The bundle only exists once getInfo2 has parsed a reply; before that the tap does
        // nothing.
        if (c_answer_more.getTag() == null) {
            return;
        }
        Bundle bundle = (Bundle) c_answer_more.getTag();
        if (bundle == null) {
            return;
        }

        Intent intent = new Intent(context, UserAnswerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);

        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void SeeAsk(){
        if (c_answer_more.getTag() == null) {
            return;
        }
        Bundle bundle = (Bundle) c_answer_more.getTag();
        if (bundle == null) {
            return;
        }

        Intent intent = new Intent(context, UserAskActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);

        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void SeeGift(){
        Intent intent = new Intent(context, FeedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("nick", nick);
        bundle.putString("item", "gift");
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void SeeComment(String item){
        Intent intent = new Intent(context, CommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("nick", nick);
        bundle.putString("item", item);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    public void SeeFeed(){
        Intent intent = new Intent(context, FeedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putString("nick", nick);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 belongs to the chat permission check and code 2 to
        // userUtils.photoPermission; the base class is always called as well.
        if(requestCode==1) {
            chatPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }

        if(requestCode==2) {
            userUtils.photoPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs once the chat permission check passes and places the call on the dialog opened by the
     * call button. An alert is shown if no dialog has been created yet.
     */
    private ChatPermission.PermissionListener permissionListener=new ChatPermission.PermissionListener() {
        @Override
        public void start() {
            if(callDialog==null){
                Alert.show(context,"呼叫失败 请重试");
                return;
            }

            callDialog.Call(true);
        }
    };

    @Override
    public void onResume() {
        // Re-enables scrolling of the nested view each time the activity resumes.
        NestedScrollView.setScroll(true);
        super.onResume();
    }

    public void StopVoice() {
        c_voice.stop();

        YunPlayer.getInstance(context).Stop();
    }

    @Override
    public void onStart() {

        if(listview!=null) {
            YunPlayer.getInstance(context).myListView=listview;
        }

        if(adapter!=null) {
            YunPlayer.getInstance(context).adapter=adapter;
        }

        super.onStart();
    }

    /**
     * Compares this class's simple name with the top activity of the first running task; any
     * exception yields false.
     */
    private boolean isTopActivity() {
        boolean isTop = false;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            String cp = context.getClass().getSimpleName();
            isTop = cn.getClassName().contains(cp);
        } catch(Exception e) {

        }

        return isTop;
    }

    @Override
    public void getMessage(String item) {
        if(item.equals("home")){
            StopVoice();
        }

        super.getMessage(item);
    }

    @Override
    protected void onStop() {

        // Playback is only stopped when another activity has taken the top, so it keeps playing
        // while this page is still on top.
        if(!isTopActivity()){
            PlayStop();

            StopVoice();
        }

        super.onStop();
    }

    /**
     * Stops VoicePlayer, resets its cur marker to "-1" and resets the bar; exceptions are
     * discarded.
     */
    public void PlayStop() {
        try {
            VoicePlayer.getInstance(context).voice_stop();
            VoicePlayer.getInstance(context).cur = "-1";

            c_voice.stop();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While userUtils.menuView is showing, Back returns false and skips the activity's default
        // key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && userUtils.menuView.isShown()) {

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void show(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    public void hide(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    public void GiftSend() {
        // Does nothing unless user.login() returns true. A gift picked in the dialog is passed
        // with its id, name, price and coin to GiftUtils.show.
        if (!user.login()) {

            return;
        }

        final GiftUtils giftUtils = new GiftUtils(context,uid);

        final GiftsDialog dlg2 = new GiftsDialog(context, uid);
        dlg2.setListener(new GiftsDialog.GiftListener() {
            @Override
            public void Select(String id, String name, String price, String coin) {
                giftUtils.show(dlg2,id,name,price,coin);
            }
        });
        dlg2.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 reloads the profile whatever the result code.
        if(requestCode==100){
            getInfo();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
