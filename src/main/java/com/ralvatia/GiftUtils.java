/*
 * Sends a gift to the user with id uid2 and reports the outcome. show() opens a GiftDialog whose
 * Select callback calls send(). send() posts the gift to the server's gift/send.jsp on a
 * background thread and passes the raw reply to the handler's thread through the shared response
 * field. send2() parses the reply: "less" opens a top-up prompt, and "ok" closes the gift list,
 * adds a gift message to msgUtils or toasts success, and sends a notification. Any other code
 * shows the server's msg.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dialog.GiftDialog;
import com.dialog.GiftsDialog;
import com.dialog.MsgDialog;
import com.my.Pop;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class GiftUtils
{
    Context context;
    Activity activity;
    User user;
    /**
     * uid and sid are read once at construction; a uid of "0" means no one is logged in, as send()
     * checks.
     */
    String uid, sid, uid2;
    GiftsDialog giftsDialog;
    String name, file, pic, price;

    /**
     * msg2 and response carry data from send() to send2(), so starting a second send before the
     * first reply is handled replaces them.
     */
    String msg2 = "";
    String response = "";

    public MqttUtils mqttUtils;
    public MsgUtils msgUtils;

    String anon = "no";

    public String myhead = "";
    public String nick = "";

    /**
     * Links the list row added in send2() to the ids the server returns for it.
     */
    String msg_id = "";

    static final int SEND = 1;

    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case SEND:
                    send2();
                    break;
                // Posted when the HTTP helper returns the string "error".
                case -1:
                    Pop.close();
                    user.NetError();
                    break;
                default:
                    break;
            }
        }
    };

    public GiftUtils(Context c, String id)
    {
        context = c;
        activity = (Activity) context;
        user = new User(context);
        uid = user.getUID2();
        sid = user.getSID2();
        uid2 = id;
    }

    public void show(GiftsDialog giftsdialog, String Name, String File, String Pic, String Price)
    {
        giftsDialog = giftsdialog;

        name = Name;
        file = File;
        pic = Pic;
        price = Price;

        String title = "送" + name;
        GiftDialog giftDialog = new GiftDialog(context, pic, title, price + "元");
        giftDialog.listener = new GiftDialog.GiftDialogListener()
        {
            @Override
            public void Select(String msg, String anon)
            {
                send(msg, anon);
            }
        };

        giftDialog.show();
    }

    public void send(String msg, String anon)
    {
        Pop.show(context, "loading", "赠送中");

        msg2 = msg;

        if (uid.equals(uid2)) {
        }

        // The loading popup is already shown at this point, so it has to be closed before
        // returning.
        if (uid.equals("0")) {
            Pop.close();
            MyToast.show(context, "请您先登录");
            return;
        }

        // The id is taken before the request starts, so the same value goes to the server and
        // later keys the list row.
        msg_id = MsgTools.getInstance(context).getMsgID();

        new Thread()
        {
            public void run()
            {
                Map<String, String> map = new HashMap<String, String>();

                map.put("sid", sid);
                map.put("uid2", uid2);
                map.put("file", file);
                map.put("anon", anon);
                map.put("msg", msg2);
                map.put("id", msg_id);

                String url = context.getString(R.string.server) + "gift/send.jsp";

                response = myURL.post(url, map);

                MyLog.show("gift:" + response);

                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SEND);
                }
            }
        }.start();
    }

    public void send2()
    {
        String code = "", msg = "", info = "";

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Each getString can throw. Fields read before the failure keep their values, and only
            // a failure before code is set counts as a network error. For example, a reply with
            // code and msg but no "i" continues with an empty info.
            code = jsonObject.getString("code");
            msg = jsonObject.getString("msg");
            info = jsonObject.getString("i");
        } catch (JSONException e) {
            MyLog.show("gift:" + e.getMessage());
            if (code.equals("")) {
                Pop.close();
                user.NetError();
                return;
            }
        }

        Pop.close();

        if (code.equals("less")) {
            Less();
            return;
        }

        if (code.equals("ok")) {
            if (giftsDialog != null) giftsDialog.dismiss();
        }

        // The hand-built JSON uses single quotes, which org.json's lenient parser accepts; msg2
        // goes through JSONObject.quote so quotes and newlines in the user's text are escaped.
        if (code.equals("ok")) {
            String json = "";
            json = "{'name':'" + name + "',";
            json += "'file':'" + file + "',";
            json += "'pic':'" + pic + "',";
            json += "'price':'" + price + "',";
            json += "'msg':" + JSONObject.quote(msg2);
            json += "}";

            if (msgUtils != null) {
                msgUtils.AddToListView(msg_id, "gift", json, "ok");
            } else {
                MyToast.show(context, "赠送成功");
            }

            if (msgUtils != null) {
                msgUtils.listview.setJsonByID(msg_id, "i", info);
                msgUtils.listview.setJsonByID(msg_id, "id", info);
            }

            // The notification carries a target string naming MsgActivity with the sender's uid,
            // and uses the info value from the reply.
            String send = "com.ralvatia.MsgActivity?uid=" + uid;
            String content = "[礼物]";
            Notify.getInstance(context).send(uid, uid2, nick, myhead, "text", content, send, info);

        } else {
            MyToast.show(context, msg);
        }
    }

    public void Less()
    {
        // A null context returns without showing the prompt.
        if (context == null) return;

        MsgDialog msgDialog = new MsgDialog(context, "温馨提示", "对不起，您的余额不足", "取消", "充值");
        msgDialog.listener = new MsgDialog.MsgDialogListener()
        {
            @Override
            public void Select(String msg)
            {
                // "ok" opens PayActivity with the custom open animation; "cancel" does nothing.
                if (msg.equals("ok")) {
                    Intent intent = new Intent(context, PayActivity.class);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                }
                if (msg.equals("cancel")) {
                }
            }
        };
        msgDialog.show();
    }


}
