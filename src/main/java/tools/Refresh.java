/*
 * Polls the server for account status and pushes the results into cookies, background services,
 * MQTT and EventBus events. Each request method builds a URL on the server resource, fetches it on
 * a new thread into a response field, and posts a message code to the Handler, whose switch calls
 * the matching method ending in 2 to parse and act. Check chains the calls: it refreshes the
 * version, Block checks the account, Block2 calls New on "ok", and New2 ends by calling MsgState.
 * The removal paths stop services, clear role cookies, close MQTT and open BlockActivity.
 */
package tools;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.ralvatia.MqttUtils;
import com.ralvatia.MsgTime;
import com.jalvinor.qingsu.BlockActivity;
import com.jalvinor.qingsu.MainPage;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Refresh {
    static final int BLOCK = 1;
    static final int NEW = 2;
    static final int BAD = 3;
    static final int STATE = 4;
    static final int TALK = 5;

    /**
     * Shared instance; it keeps the Context it was first built with.
     */
    private static Refresh instance;

    /**
     * response holds the block check reply that Leave() hands to BlockActivity; NewsRead also
     * overwrites it.
     */
    String response;
    String response2;
    String response3;

    /**
     * Each holds the last raw reply from one endpoint, written on a worker thread and read by the
     * matching handler method.
     */
    String response_new = "";
    String response_talk = "";
    String response_msg = "";

    TextView btn_bad;

    User user;

    String uid;
    String sid;

    Context context;

    /**
     * Server state that, like "del" and "block", makes New2 remove the account.
     */
    String leave = "leave";
    /**
     * Set from each New2 reply and sent back by NewsRead.
     */
    String news_uid = "";
    String news_id = "";

    int version_code = 0;
    String version_name = "";
    String aid = "";
    String role = "";

    /**
     * Builds the instance with the first Context supplied; later arguments are not used.
     */
    public static Refresh getInstance(Context context) {
        if (instance == null) {
            synchronized (Refresh.class) {
                instance = new Refresh(context);
            }
        }
        return instance;
    }

    public Refresh(Context context) {
        this.context = context;

        user = new User(context);
        sid = user.getSID2();
        uid = user.getUID2();

        // 获取版本号
        getVersion();
    }

    /*********************** Handler ***********************/
    Handler handler = new Handler() {
        // Codes outside the switch, such as the -1 sent on an "error" reply, are ignored.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLOCK:
                    Block2();
                    break;

                case NEW:
                    New2();
                    break;

                case BAD:
                    BadList2();
                    break;

                case STATE:
                    MsgState2();
                    break;

                case TALK:
                    NewTalk2();
                    break;
            }
        }
    };

    /**
     * Version is read first so the block check URL carries the current version.
     */
    public void Check() {
        getVersion();
        Block();
    }

    /*********************** Block ***********************/
    public void Block() {
        uid = user.getUID2();

        String channel = user.getChannel();
        String aid = user.getAid();
        String nettype = NetType(context);

        String url = context.getString(R.string.server) + "block/check.jsp?uid=" + uid + "&version_code=" + version_code + "&version_name=" + version_name + "&android_id=" + aid + "&channel=" + channel + "&net_type=" + nettype;
        Log.e("123", "-----*****************" + url);
        new Thread() {
            public void run() {
                response = myURL.get(url);
                // BLOCK is posted whatever the result, so Block2 also parses an "error" reply.
                handler.sendEmptyMessage(BLOCK);
            }
        }.start();
    }

    public void Block2() {
        uid = user.getUID2();

        String state = "";
        try {
            JSONObject mainObject = new JSONObject(response);
            // An unparsable reply leaves state empty and falls to the last branch.
            state = mainObject.getString("state");
        } catch (JSONException e) {
        }

        // "logout" clears the login cookies; "ok" marks the state and polls New unless uid is "0";
        // any other reply leaves the app only if its raw text contains "exit".
        if (state.equals("logout")) {
            user.setCookie("uid", null);
            user.setCookie("sid", null);
            user.setCookie("angel", null);
            MyLog.show("Block2");
        } else if (state.equals("ok")) {
            user.setCookie("state", "ok");
            uid = user.getUID2();
            if (!uid.equals("0")) New();
        } else {
            if (response.indexOf("exit") != -1) {
                // 处理block
                Leave();
            }
        }
    }

    /*********************** New ***********************/
    long t = 0;

    public void New() {
        if (user.getUID2().equals("0")) {
            MyLog.show("uid==0");
            return;
        }

        long now = System.currentTimeMillis();

        // Allows at most one request per second: with t at 1000, a call at 1500 is dropped (500 ≤
        // 1000), while a call at 2001 passes and sets t to 2001.
        if (now - t <= 1000) {
            MyLog.show("refresh-new:fail");
            return;
        }else {
            MyLog.show("refresh-new:ok");
            t = now;
        }

        MyLog.show("new:"+context.getClass().toString());


        new Thread() {
            public void run() {
                role = user.getCookie2("role");
                String brand = Build.BRAND.toLowerCase();
                String appid = context.getPackageName();
                aid = user.getAid();

                String url = context.getString(R.string.server) + "letter/new.jsp?uid=" + user.getUID2() + "&version_code=" + version_code + "&version_name=" + version_name + "&aid=" + aid + "&role=" + role + "&brand=" + brand + "&appid=" + appid;
                Log.e("--", url);
                response_new = myURL.get(url);
                // On "error" New2 does not run, so MsgState is not polled either.
                if (response_new.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(NEW);
            }
        }.start();
    }

    public void New2() {
        uid = user.getUID2();
        // Set before parsing, so it holds even when the reply fails to parse.
        Tab.SHOW = true;

        MyLog.show(response_new);
        try {
            String role = "";
            String new_letter = "";
            String title = "";
            String content = "";
            String text_cancel = "";
            String text_ok = "";
            String action_cancel = "";
            String action_ok = "";

            String foreground = "";
            String state = "";

            JSONObject mainObject = new JSONObject(response_new);

            // getString throws JSONException for any missing key here, jumping to the toast and
            // skipping everything below; only the notify_* keys and text_size are optional.
            foreground = mainObject.getString("foreground");

            new_letter = mainObject.getString("new_letter");
            String new_msg = mainObject.getString("new_msg");
            title = mainObject.getString("title");
            content = mainObject.getString("content");
            text_cancel = mainObject.getString("text_cancel");
            text_ok = mainObject.getString("text_ok");
            action_cancel = mainObject.getString("action_cancel");
            action_ok = mainObject.getString("action_ok");

            news_uid = mainObject.getString("news_uid");
            news_id = mainObject.getString("news_id");

            String notice_id = mainObject.getString("notice_id");
            String title_notice = mainObject.getString("title_notice");
            String action_notice = mainObject.getString("action_notice");
            role = mainObject.getString("role");

            String ifly_appid = mainObject.getString("ifly_appid");
            user.setCookie("ifly_appid", ifly_appid);

            String vip = mainObject.getString("vip");
            String svip = mainObject.getString("svip");
            String phone = mainObject.getString("phone");

            user.setCookie("vip", vip);
            user.setCookie("svip", svip);
            user.setCookie("phone", phone);

            state = mainObject.getString("state");

            String notify_call = "";
            String notify_msg = "";
            String notify_visit = "";
            String notify_vibrate = "";
            String notify_banner = "";

            // Optional keys default to empty and are still written below, so an absent key clears
            // the stored value.
            if (mainObject.has("notify_call"))
                notify_call = mainObject.getString("notify_call");

            if (mainObject.has("notify_msg"))
                notify_msg = mainObject.getString("notify_msg");

            if (mainObject.has("notify_visit"))
                notify_visit = mainObject.getString("notify_visit");

            if (mainObject.has("notify_vibrate"))
                notify_vibrate = mainObject.getString("notify_vibrate");

            if (mainObject.has("notify_banner"))
                notify_banner = mainObject.getString("notify_banner");

            if (mainObject.has("text_size")) {
                String text_size = mainObject.getString("text_size");
                user.setCookie("text_size", text_size);
            }

            user.setCookie("notify_call", notify_call);
            user.setCookie("notify_msg", notify_msg);
            user.setCookie("notify_visit", notify_visit);
            user.setCookie("notify_vibrate", notify_vibrate);
            user.setCookie("notify_banner", notify_banner);

            MyLog.show("push:" + "");

            // 解码
            try {
                // Only title, title_notice and content are URL-decoded; other fields are used as
                // received.
                title = URLDecoder.decode(title, "UTF-8");
                title_notice = URLDecoder.decode(title_notice, "UTF-8");
                content = URLDecoder.decode(content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // A del, block or leave state for a logged-in user runs Leave("del"), finishes the
            // main page and all activities, and returns before any event is posted or MsgState is
            // polled.
            if ((state.equals("del") || state.equals("block") || state.equals(leave)) && !uid.equals("0")) {
                Leave("del");
                MainPage.MainPage.finish();
                App.getInstance().closeAllActivity();
                return;
            }

            // Unlike the removal branch this does not return, so services, events and the message
            // state poll still run.
            if (state.equals("logout")) {
                MyLog.show("new:logout");
                user.setCookie("uid", null);
                user.setCookie("sid", null);
                user.setCookie("angel", null);
            }

            // 处理前后台运行
            if (role.equals("angel")) {
                // A stored foreground cookie overrides the server value; if it matches the
                // service's current mode the angel service is only started, otherwise it is
                // restarted so the new mode takes effect.
                if (user.getCookie("foreground") != null) foreground = user.getCookie("foreground");

                // 如果已经统一则只启动服务
                if (foreground.equals(ServiceUtils.getInstance(context).getForeground())) {
                    ServiceUtils.getInstance(context).setForeground(foreground);
                    ServiceUtils.getInstance(context).StartAngelService();
                } else { // 否则重启服务
                    ServiceUtils.getInstance(context).setForeground(foreground);
                    ServiceUtils.getInstance(context).RestartAngelService();
                }
            } else {
                // Because the mode was just set to "no", the restart below happens only when the
                // server's foreground value is also "no".
                ServiceUtils.getInstance(context).setForeground("no");
                ServiceUtils.getInstance(context).StartUserService();
                if (foreground.equals(ServiceUtils.getInstance(context).getForeground())) {
                    ServiceUtils.getInstance(context).setForeground("no");
                    ServiceUtils.getInstance(context).RestartUserService();
                }
            }

            Mqtt.getInstance(context).LoginCheck();

            // Mqtt.init reads the cookie, which is written on a worker thread: the check waits for it.
            final String mqtt_server = mainObject.getString("mqtt_server");
            user.setCookie("mqtt_server", mqtt_server, new Cookie.CookieListener() {
                @Override
                public void complete() {
                    Mqtt.getInstance(context).CheckServer(mqtt_server);
                }
            });

            // new-letter广播
            String jsonStr1 = "{'type':'new_letter',";
            // Values are inserted as received between single quotes.
            jsonStr1 += "'state':'" + state + "',";
            jsonStr1 += "'new_letter':'" + new_letter + "',";
            jsonStr1 += "'new_msg':'" + new_msg + "'";
            jsonStr1 += "}";
            // Posted as a plain String; subscribers tell events apart by the type field.
            EventBus.getDefault().post(jsonStr1);

            // 公告栏
            if (!title_notice.equals("")) {
                // Posted only when the reply carries a notice title.
                String jsonStr2 = "{'type':'title_notice',";
                jsonStr2 += "'state':'" + state + "',";
                jsonStr2 += "'title_notice':'" + title_notice + "',";
                jsonStr2 += "'action_notice':'" + action_notice + "',";
                jsonStr2 += "'notice_id':'" + notice_id + "'";
                jsonStr2 += "}";
                EventBus.getDefault().post(jsonStr2);
            }

            // 弹窗
            if (!content.equals("")) {
                // Posted only when the decoded content is non-empty; this event uses double
                // quotes, unlike the others.
                String jsonStr3 = "{\"type\":\"show_msg\",\"title\":\"" + title + "\",";
                jsonStr3 += "\"content\":\"" + content + "\",";
                jsonStr3 += "\"text_cancel\":\"" + text_cancel + "\",";
                jsonStr3 += "\"text_ok\":\"" + text_ok + "\",";
                jsonStr3 += "\"action_cancel\":\"" + action_cancel + "\",";
                jsonStr3 += "\"action_ok\":\"" + action_ok + "\"";
                jsonStr3 += "}";
                EventBus.getDefault().post(jsonStr3);
                MyLog.show("pop-fail:" + jsonStr3);
            }
        } catch (JSONException e) {
            // A JSONException shows a toast and any other exception is dropped; either way
            // MsgState still runs next.
            MyToast.show(context, "error：" + e.toString());
        } catch (Exception e) {
        }

        // Every reply that reaches New2 triggers a message state poll, even after a parse error.
        MsgState();
    }

    /*********************** NewTalk ***********************/
    public void NewTalk() {
        if (user.getUID2().equals("0")) {
            MyLog.show("uid==0");
            return;
        }

        new Thread() {
            public void run() {
                String url = context.getString(R.string.server) + "talk/new.jsp?uid=" + user.getUID2();
                Log.e("--", url);
                response_talk = myURL.get(url);
                if (response_talk.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(TALK);
            }
        }.start();
    }

    public void NewTalk2() {
        String head = "";
        String title = "";
        String content = "";
        String notice_data = "";


        try {
            JSONObject mainObject = new JSONObject(response_talk);
            title = mainObject.getString("title");
            content = mainObject.getString("content");
            notice_data = mainObject.getString("notice_data");
            head = mainObject.getString("head");
        } catch (JSONException e) {
        }

        // Uses the uid field from the last refresh rather than reading it again.
        String jsonStr1 = "{'type':'msg',";

        jsonStr1 += "'act':'notify',";
        jsonStr1 += "'item':'talk',";

        jsonStr1 += "'uid':'" + uid + "',";
        // head and title pass through MqttUtils.esc; content is inserted as received.
        jsonStr1 += "'head':'" + MqttUtils.esc(head) + "',";
        jsonStr1 += "'title':'" + MqttUtils.esc(title) + "',";
        jsonStr1 += "'content':'" + content + "'";

        jsonStr1 += "}";

        // A reply without a title, including an unparsable one, posts nothing and keeps the stored
        // notice_data.
        if (!title.equals("")) {
            user.setCookie("notice_data", notice_data);
            EventBus.getDefault().post(jsonStr1);
        }
    }

    /*********************** MsgState ***********************/
    public void MsgState() {
        MyLog.show("msg-state");
        new Thread() {
            public void run() {
                uid = user.getUID2();
                // The t parameter carries the current time in milliseconds, so each request URL
                // differs.
                String url = context.getString(R.string.server) + "msg/state.jsp?uid=" + uid + "&t=" + System.currentTimeMillis() + "&version_code=" + user.getVersionCode();
                MyLog.show(url);
                response_msg = myURL.get(url);
                if (response_msg.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(STATE);
            }
        }.start();
    }

    public void MsgState2() {
        // Collects every uid2 in the reply so MsgTime.check gets the full set after all entries
        // are added.
        HashMap<String, String> set = new HashMap<>();

        String state = "";
        int chat_second = 0;
        int second = 0;
        String role = "";

        String uid2 = "";

        MyLog.show("temp:" + response_msg);

        try {
            // Expects an array of objects with uid2, state, chat_second, seconds and role; a
            // non-array reply or a missing key stops the loop with a toast, and check is not
            // called.
            JSONArray data = new JSONArray(response_msg);
            MyLog.show("temp:" + response_msg);
            for (int i = 0; i < data.length(); i++) {
                JSONObject JObj = data.getJSONObject(i);

                uid2 = JObj.getString("uid2");
                set.put(uid2, "ok");
                state = JObj.getString("state");
                chat_second = JObj.getInt("chat_second");
                second = JObj.getInt("seconds");
                role = JObj.getString("role");

                MsgTime.getInstance(context).add(uid2, state, chat_second, second, role);
            }

            MsgTime.getInstance(context).check(set);
        } catch (JSONException e) {
            MyToast.show(context, "MsgState2():" + e.toString());
        }
    }

    /*********************** BL ***********************/
    public void BadList(TextView btn_bad) {
        // Keeps the button; BAD is posted whatever the reply.
        this.btn_bad = btn_bad;

        uid = user.getUID2();
        String role = user.getCookie("role");

        String url = context.getString(R.string.server) + "home/bad.show.jsp?uid=" + uid + "&role=" + role;
        new Thread() {
            public void run() {
                response2 = myURL.get(url);

                handler.sendEmptyMessage(BAD);
            }
        }.start();
    }

    public void BadList2() {
        JSONObject json = null;
        String show = "0";
        String text = "";
        try {
            json = new JSONObject(response2);

            show = json.getString("show");
            text = json.getString("text");
        } catch (JSONException e) {
        }
    }

    /*********************** copy ***********************/
    public void Copy(String txt) {
        ClipboardManager cm;
        cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current clipboard content with txt as plain text.
        cm.setText(txt);
    }

    /*********************** leave ***********************/
    public void Leave() {
        // 结束服务
        ServiceUtils.getInstance(context).ForceStopAllService();
        // Clears role, gender and new_letter; uid and sid are kept.
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);

        Mqtt.getInstance(context).close();

        Intent intent = new Intent(context, BlockActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("state", "block");
        // Hands the raw block check reply to BlockActivity.
        bundle.putString("str", response);
        intent.putExtras(bundle);

        context.startActivity(intent);
        // Finishes the main page here and the calling Activity after the transition; context must
        // be an Activity or the casts below throw.
        MainPage.MainPage.finish();

        // 切换动画
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        ((Activity) context).finish();
    }

    /*********************** Read ***********************/
    public void NewsRead() {
        new Thread() {
            public void run() {
                uid = user.getUID2();
                // Reports the news entry from the last New2 reply as read; the reply lands in
                // response, but no message is posted.
                String url = context.getString(R.string.server) + "letter/read.jsp?uid=" + uid + "&news_uid=" + news_uid + "&news_id=" + news_id;
                user.Log(url);
                response = myURL.get(url);
            }
        }.start();
    }

    /*********************** leave ***********************/
    public void Leave(String state2) {
        // 结束服务
        ServiceUtils.getInstance(context).ForceStopAllService();
        user.setCookie("role", null);
        user.setCookie("gender", null);
        user.setCookie("new_letter", null);

        Mqtt.getInstance(context).close();

        Intent intent = new Intent(context, BlockActivity.class);
        Bundle bundle = new Bundle();
        // Passes no reply text, and exits through MainPage.Exit() instead of finishing the calling
        // Activity.
        bundle.putString("state", state2);
        intent.putExtras(bundle);

        context.startActivity(intent);

        // 切换动画
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

        MainPage.MainPage.Exit();
    }

    /*********************** getVersion ***********************/
    public void getVersion() {
        // Any failure keeps the previous values, initially 0 and "".
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version_code = info.versionCode;
            version_name = info.versionName;
        } catch (Exception e) {
        }
    }

    public String NetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // "wifi" only when the Wi-Fi network is connected; every other case, no connection
        // included, is reported as "mobile".
        if (info.isConnected()) {
            return "wifi";
        } else {
            return "mobile";
        }
    }
}
