/*
 * Backs a list of user rows for the secret list. Each row has an add button and a remove button,
 * and tapping a row opens that user's profile. getView fills each row from the JSON object at that
 * position and picks the visible button from the page mode and the us string of added uids. A
 * button tap stores the uid in uid2 and sends a GET request on a new thread, which writes the raw
 * reply into response and posts ADD, DEL or -1 to the handler. Add2 or Del2 then parses the reply,
 * updates us and redraws the list.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dialog.MsgDialog;
import com.list.MyAdapter;
import com.my.Load;
import com.my.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class SecretAdaptper extends MyAdapter {
    public Context context;
    public LayoutInflater inflater;
    User user;
    int yellow = 0;
    int grey = 0;
    /**
     * Written by the worker thread before it posts its message, then parsed by Add2 or Del2 on the
     * handler's thread.
     */
    String response = "";
    /**
     * Uids added while this adapter lives, each prefixed with 'u', e.g. "u12u5"; it starts empty,
     * Add2 appends to it and Del2 cuts from it.
     */
    String us = "";
    /**
     * Uid of the last tapped button, shared by the worker thread, Add2 and Del2.
     */
    String uid2 = "";
    /**
     * "add" shows add or remove per row depending on us; "info" always shows remove and drops the
     * row once removal succeeds; any other value leaves the buttons' visibility as it was.
     */
    String page = "";
    /**
     * Message codes for the handler; -1 marks a network error.
     */
    static final int ADD = 1;
    static final int DEL = 2;
    public SecretAdaptper(Context context) {
        this.context = context;
        yellow = context.getResources().getColor(R.color.yellow);
        grey = context.getResources().getColor(R.color.grey);
        inflater = LayoutInflater.from(context);
        user = new User(context);
    }
    public void setPage(String s) {
        page = s;
    }
    /**
     * Reads entry pos - 1, so positions below 1 do nothing; opens UserActivity with that uid and
     * an open animation, and swallows any exception.
     */
    public void Click(int pos) {
        if(pos < 1) return;
        try {
            JSONObject jb = array.get(pos - 1);
            String uid = jb.getString("uid");
            Intent intent = new Intent(context, UserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            intent.putExtras(bundle);
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter , R.anim.activity_open_exit);
        } catch (Exception e) {}
    }
    public void LongClick(int pos) {}
    public View getView(int pos, View view, ViewGroup group) {
        Cache cache;
        JSONObject jb;
        String uid = "";
        String address, nick, head;
        address = nick = head = "";
        // A missing key throws and ends the reads, so that field and the ones after it stay empty;
        // e.g. no "head" leaves head and address as "".
        try {
            jb = array.get(pos);
            uid = jb.getString("uid");
            nick = jb.getString("nick");
            head = jb.getString("head");
            // Replaces every "small" in the head URL with "mid".
            head = head.replace("small", "mid");
            address = jb.getString("address");
        } catch (JSONException e) {}
        // Cache keeps the found child views in the row's tag, so recycled rows skip findViewById.
        if(view == null) {
            cache = new Cache();
            view = inflater.inflate(R.layout.secret_item, group, false);
            cache.head = view.findViewById(R.id.head);
            cache.nick = view.findViewById(R.id.nick);
            cache.address = view.findViewById(R.id.address);
            cache.btn_add = view.findViewById(R.id.btn_add);
            cache.btn_del = view.findViewById(R.id.btn_del);
            view.setTag(cache);
        } else {
            cache = (Cache) view.getTag();
        }
        cache.nick.setText(nick);
        // Both buttons carry the row's uid as tag; remove also carries the position as content
        // description, for del_click to read.
        cache.btn_add.setOnClickListener(add_click);
        cache.btn_add.setTag(uid);
        cache.btn_del.setOnClickListener(del_click);
        cache.btn_del.setTag(uid);
        cache.btn_del.setContentDescription(pos + "");
        if(page.equals("add")) {
            // Wrapping both sides in 'u' matches whole uids only: with us "u12", "u12u" contains
            // "u12u" so remove shows, but uid 1 looks for "u1u", is not found, and add shows.
            if ((us + "u").indexOf("u" + uid + "u") == -1) {
                cache.btn_add.setVisibility(View.VISIBLE);
                cache.btn_del.setVisibility(View.INVISIBLE);
            } else {
                cache.btn_add.setVisibility(View.INVISIBLE);
                cache.btn_del.setVisibility(View.VISIBLE);
            }
        }
        if(page.equals("info")) {
            cache.btn_add.setVisibility(View.INVISIBLE);
            cache.btn_del.setVisibility(View.VISIBLE);
        }
        cache.address.setText(address);
        Glide.with(context).load(head)
                .placeholder(R.drawable.empty)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cache.head);
        return view;
    }
    class Cache {
        RoundImageView head;
        TextView nick, address;
        Button btn_add, btn_del;
    }
    View.OnClickListener add_click = new View.OnClickListener() {
        public void onClick(View v) {
            uid2 = v.getTag().toString();
            Add(uid2);
        }
    };
    /**
     * pos is parsed after DelAsk has only shown the dialog, so it is already set when the user
     * confirms and Del2 reads it.
     */
    View.OnClickListener del_click = new View.OnClickListener() {
        public void onClick(View v) {
            uid2 = v.getTag().toString();
            DelAsk();
            pos = Integer.parseInt(v.getContentDescription().toString());
        }
    };
    int pos;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter, so Add2,
     * Del2 and NetError run there, not on the worker thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case ADD:
                    Add2();
                    break;
                case DEL:
                    Del2();
                    break;
            }
        }
    };
    /**
     * Shows the loader and reads the session id on the calling thread, then fetches on a new
     * thread; a reply equal to "error" posts -1, any other reply posts ADD.
     */
    public void Add(String uid2) {
        try {
            Load.show(context);
            String sid = user.getSID();
            this.notifyDataSetChanged();
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap();
                    params.put("sid", sid);
                    params.put("uid2", uid2);
                    String url = context.getString(R.string.server) + "home/secret.add.jsp";
                    // t is the current time in milliseconds, so each request URL differs.
                    url = url + "?sid=" + sid + "&uid2=" + uid2 + "&t=" + System.currentTimeMillis();
                    String result = myURL.get(url);
                    response = result;
                    if (response.equals("error")) {
                        handler.sendEmptyMessage(-1);
                    } else {
                        handler.sendEmptyMessage(ADD);
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }
    /**
     * Expects JSON with code and text; on "ok" appends uid2 to us so the row switches to remove,
     * e.g. "u12" becomes "u12u5". The text is shown for any code, and a reply that isn't JSON is
     * ignored.
     */
    public void Add2() {
        Load.close();
        try {
            JSONObject jb = new JSONObject(response);
            String code = jb.getString("code");
            String show = jb.getString("text");
            if (code.equals("ok")) {
                us = us + "u" + uid2;
                this.notifyDataSetChanged();
            }
            Alert.show(context, show);
        } catch (JSONException e) {

        }
    }
    /**
     * Only the dialog key "ok" starts Del; any other key closes without a request.
     */
    public void DelAsk() {
        MsgDialog msg = new MsgDialog(context, "温馨提示",
                "确定移除隐秘名单吗？", "取消", "确定");
        msg.listener = new MsgDialog.MsgDialogListener() {
            public void Select(String key) {
                if(key.equals("ok")) {
                    Del();
                }
            }
        };
        msg.show();
    }
    /**
     * Same flow as Add against secret.del.jsp, posting DEL on a non-error reply.
     */
    public void Del() {
        Load.show(context);
        try {
            String sid = user.getSID();
            new Thread() {
                public void run() {
                    Map<String, String> params = new HashMap();
                    params.put("sid", sid);
                    params.put("uid2", uid2);
                    String url = context.getString(R.string.server) + "home/secret.del.jsp";
                    url = url + "?sid=" + sid + "&uid2=" + uid2 + "&t=" + System.currentTimeMillis();
                    String result = myURL.get(url);
                    response = result;
                    if (response.equals("error")) {
                        handler.sendEmptyMessage(-1);
                    } else {
                        handler.sendEmptyMessage(DEL);
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }
    /**
     * A code other than "ok" shows the text and stops; a reply that isn't JSON stops silently with
     * no change.
     */
    public void Del2() {
        Load.close();
        try {
            JSONObject jb = new JSONObject(response);
            if (!jb.getString("code").equals("ok")) {
                Alert.show(context, jb.optString("text"));
                return;
            }
        } catch (JSONException e) {
            return;
        }
        // Padding with 'u' lets the whole uid be cut, then the added trailing 'u' is dropped:
        // "u12u5" with uid 12 becomes "u12u5u", then "u5u", then "u5".
        us = (us + "u").replace("u" + uid2 + "u", "u");
        us = us.substring(0, us.length() - 1);
        // On the info page the removed user's row leaves the data at the position saved by
        // del_click.
        if(page.equals("info")) {
            array.remove(pos);
        }
        this.notifyDataSetChanged();
    }
}
