/*
 * Settings screen for chat options. On creation it fetches the user's state on a worker thread.
 * The result comes back as a message to handler, so getInfo2 fills the menus and the phone switch
 * on the main thread. The foreground switch reads and writes its mode through ServiceUtils and
 * restarts the service on each toggle, while the phone switch sends its new value through
 * FileUpdateOne. Menu taps open sub-screens.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.like.im.ServiceUtils;
import com.ralvatia.AutoActivity;
import com.ralvatia.MsgDayActivity;
import com.ralvatia.NotifyActivity;
import com.my.Load;
import com.my.MyActivity;
import com.my.MySwitch;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FileUpdateOne;
import tools.Menu;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class ChatSetActivity extends MyActivity {

    /**
     * Message code that handler maps to getInfo2; -1 marks a network failure.
     */
    static final int INFO = 1;

    Menu menu_choose;
    Menu menu_price;
    Menu menu_msg;

    FileUpdateOne one;

    MySwitch switch_phone;
    MySwitch switch_foreground;

    User user;
    String sid = "";
    String uid = "";

    String url = "";

    String response = "";
    String role = "";

    /**
     * phone_yes and phone_no hold remark texts from the server; they stay empty until getInfo2
     * succeeds.
     */
    String phone_chat;
    String phone_yes = "";
    String phone_no = "";

    /**
     * Default daily limit, passed as the "num" extra until the server value replaces it.
     */
    int msg_day_max = 6;

    Context context;

    public Handler handler3;

    String app_ring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_set);

        context = this;
        user = new User(context);

        sid = user.getSID();
        uid = user.getUID();

        url = getString(R.string.server) + "file/state.jsp?uid="+uid;

        // Called before the views below are found, which works because the result arrives as a
        // message on the main queue and is handled only after onCreate returns.
        getInfo();

        switch_phone = findViewById(R.id.switch_phone);
        switch_foreground = findViewById(R.id.switch_foreground);

        menu_choose = findViewById(R.id.menu_choose);
        menu_price = findViewById(R.id.menu_price);
        menu_msg = findViewById(R.id.menu_msg);

        switch_phone.setListener(phone_listener);
        switch_foreground.setListener(foreground_listener);

        one = new FileUpdateOne(context,sid);

        //获取应用的运行模式
        String foreground = ServiceUtils.getInstance(context).getForeground();
        if(foreground.equals("yes")){
            switch_foreground.setChecked(true);
        }else{
            switch_foreground.setChecked(false);
        }
    }

    /**
     * The new mode is stored as a cookie and in ServiceUtils before RestartAngelService is called,
     * so the restart happens after the setting changes.
     */
    View.OnClickListener foreground_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(switch_foreground.getChecked()){
                user.setCookie("foreground","no");
                ServiceUtils.getInstance(context).setForeground("no");
                switch_foreground.setChecked(false);
                switch_foreground.setRemark("不允许前台运行");
                ServiceUtils.getInstance(context).RestartAngelService();
            }else{
                user.setCookie("foreground","yes");
                ServiceUtils.getInstance(context).setForeground("yes");
                switch_foreground.setChecked(true);
                switch_foreground.setRemark("允许前台运行");
                ServiceUtils.getInstance(context).RestartAngelService();
            }
        }
    };

    /**
     * 运行服务
     */
    Runnable runnable_start = new Runnable() {
        @Override
        public void run() {
            ServiceUtils.getInstance(context).RestartAngelService();
        }
    };

    /**
     * 显示手机号钩子
     */
    View.OnClickListener phone_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(switch_phone.getChecked()){
                switch_phone.setChecked(false);
                one.Do("phone_chat","no");
                switch_phone.setRemark(phone_no);
            }else{
                switch_phone.setChecked(true);
                one.Do("phone_chat","yes");
                switch_phone.setRemark(phone_yes);
            }
        }
    };

    /**
     * Lazily binds the handler to the main looper, so runnables posted through Run execute on the
     * UI thread whichever thread calls it.
     */
    public Handler getHandler() {
        if (handler3 == null) {
            synchronized (Handler.class) {
                handler3 = new Handler(Looper.getMainLooper());

            }
        }
        return handler3;

    }

    /**
     * runnable线程监听
     * @param runnable
     * @param delay
     */
    public void Run(Runnable runnable, long delay){
        if (handler3 != null) {
            handler3.removeCallbacks(runnable);
        }
        getHandler().postDelayed(runnable, delay);
    }

    public void getInfo() {

        Load.show(context);

        new Thread() {
            @Override
            public void run() {

                response = myURL.get(url);
                MyLog.show(url);
                // myURL.get signals failure with the literal "error"; any other body goes to
                // getInfo2 for parsing.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(ChatSetActivity.INFO);
                }

            }
        }.start();
    }

    /**
     * Runs on the main thread; the loader is closed first, so it is dismissed even when parsing
     * fails.
     */
    public void getInfo2() {

        Load.close();

        try {

            TextView head_state = findViewById(R.id.file_head_state);

            // A missing key throws JSONException: fields read before it keep their new values, the
            // rest keep their old ones, and a toast shows the error.
            JSONObject obj = new JSONObject(response);

            role = obj.getString("role");
            String role_text = obj.getString("role_text");

            String price_voice = obj.getString("price_voice");

            msg_day_max = obj.getInt("msg_day_max");
            // E.g. msg_day_max 10 gives "10条/每天".
            menu_msg.setText(msg_day_max+"条/每天");

            phone_chat = obj.getString("phone_chat");

            phone_yes = obj.getString("phone_yes");
            phone_no = obj.getString("phone_no");

            // Any value other than "yes" leaves the switch as it was and shows the phone_no
            // remark.
            if(phone_chat.equals("yes")){
                switch_phone.setChecked(true);
                switch_phone.setRemark(phone_yes);
            }else{
                switch_phone.setRemark(phone_no);
            }

            menu_price.setText(price_voice);

        } catch (JSONException ex) {
            MyToast.show(context, ex.toString());
        }

    }

    /**
     * Every entry starts its screen with request code 9 and the same open animation; other ids are
     * ignored.
     */
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {

            case R.id.menu_auto:

                intent = new Intent(context, AutoActivity.class);
                startActivityForResult(intent, 9);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;

            case R.id.menu_price:

                intent = new Intent(context, PriceActivity.class);
                startActivityForResult(intent, 9);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;


            case R.id.menu_notify:

                intent = new Intent(context, NotifyActivity.class);
                startActivityForResult(intent, 9);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;

            case R.id.menu_msg:

                intent = new Intent(context, MsgDayActivity.class);

                Bundle bundle = new Bundle();
                // Still the default 6 if the server response has not been parsed yet.
                bundle.putInt("num", msg_day_max);

                intent.putExtras(bundle);

                startActivityForResult(intent, 9);
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;

            default:
                break;
        }
    }

    /**
     * "angel" selects the angel level page; every other role, including the empty one before
     * loading, selects the user page.
     */
    public void ClickRole() {
        Intent intent = new Intent(context, Web.class);

        Bundle bundle = new Bundle();

        if (role.equals("angel")) {
            bundle.putString("url", getString(R.string.server) + "/doc/level.angel.jsp");
        } else {
            bundle.putString("url", getString(R.string.server) + "/doc/level.user.jsp");
        }

        intent.putExtras(bundle);

        context.startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Built with the activity on the main thread, so messages sent from getInfo's worker are
     * handled there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
                default:
                    break;
            }

        }
    };
}
