/*
 * A screen for two automatic-reply options, each made of a switch and a text field that is visible
 * only while its switch is on. On create, the user's current settings are fetched on a worker
 * thread. The main-thread handler then parses the JSON into the switches and fields. Every switch
 * tap and the title button post the whole form back to the server. If the load could not be
 * parsed, saving is refused, so the unloaded defaults are never sent.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.my.MyActivity;
import com.my.MySwitch;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.FileUpdateOne;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class AutoActivity extends MyActivity {
    /**
     * Handler message codes; -1 stands for a network error reply.
     */
    static final int INFO = 1, SAVE = 2;
    Context context;
    MySwitch switch_on, switch_off;
    EditText c_on_text, c_off_text;
    String uid, sid, response;
    String on_text = "", off_text = "";
    String on = "", off = "";
    boolean infoFailed = false;

    FileUpdateOne one;
    User user;
    /**
     * The activity is built on the main thread, so this handler runs getInfo2 and NetError there,
     * where touching views is allowed.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
                case SAVE:
                    Save2();
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto);
        context = this;
        user = new User(this);
        uid = user.getUID2();
        sid = user.getSID2();

        switch_on = (MySwitch) findViewById(R.id.switch_on);
        c_on_text = (EditText) findViewById(R.id.c_on_text);
        switch_off = (MySwitch) findViewById(R.id.switch_off);
        c_off_text = (EditText) findViewById(R.id.c_off_text);

        switch_on.setListener(on_listener);
        switch_off.setListener(off_listener);
        one = new FileUpdateOne(context, sid);
        getInfo();
    }

    /**
     * Each tap flips the switch, shows or hides its text field to match, and then saves at once,
     * so every tap sends its own request.
     */
    View.OnClickListener on_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (switch_on.getChecked()) {
                switch_on.setChecked(false);
                c_on_text.setVisibility(View.GONE);
            } else {
                switch_on.setChecked(true);
                c_on_text.setVisibility(View.VISIBLE);
            }
            Save();
        }
    };
    View.OnClickListener off_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (switch_off.getChecked()) {
                switch_off.setChecked(false);
                c_off_text.setVisibility(View.GONE);
            } else {
                switch_off.setChecked(true);
                c_off_text.setVisibility(View.VISIBLE);
            }
            Save();
        }
    };

    public void getInfo() {
        new Thread() {
            @Override
            public void run() {
                // uid is passed as 0 with the user's id as uid2. The timestamp makes every URL
                // distinct, so a cached reply is not reused.
                String url = getString(R.string.server)
                        + "msg/auto.info.jsp?uid=0&uid2=" + uid + "&t="
                        + System.currentTimeMillis();
                // The response field is written here on the worker thread and read by getInfo2
                // only after the INFO message arrives.
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(INFO);
                }
            }
        }.start();
    }

    public void getInfo2() {
        try {
            // On a JSON or decode failure, the switches are left untouched and saving is blocked.
            JSONObject jsonObject = new JSONObject(response);
            // getString throws JSONException when a key is missing, so a reply lacking any of the
            // four keys counts as a failure.
            on = jsonObject.getString("auto_on");
            off = jsonObject.getString("auto_off");
            on_text = jsonObject.getString("auto_on_text");

            off_text = jsonObject.getString("auto_off_text");
            // Both texts arrive URL-encoded; for example, "a+b%21" decodes to "a b!".
            on_text = URLDecoder.decode(on_text, "UTF-8");
            off_text = URLDecoder.decode(off_text, "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            infoFailed = true;
            user.NetError();
            return;
        }
        // Any value other than "yes", including an empty one, turns the switch off.
        if (on.equals("yes")) {
            switch_on.setChecked(true);
        } else {
            switch_on.setChecked(false);
        }
        if (off.equals("yes")) {
            switch_off.setChecked(true);
        } else {
            switch_off.setChecked(false);
        }
        c_on_text.setText(on_text);
        c_off_text.setText(off_text);
        if (on.equals("yes")) {
            c_on_text.setVisibility(View.VISIBLE);
        } else {
            c_on_text.setVisibility(View.GONE);
        }
        if (off.equals("yes")) {
            c_off_text.setVisibility(View.VISIBLE);
        } else {
            c_off_text.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button:
                Save();
                // The toast appears right after the save thread starts, before the server has
                // replied.
                MyToast.show(context, "保存成功");
                break;
            default:
                break;
        }
    }

    public void Save() {
        if (infoFailed) {
            return;
        }
        // The texts are read from the fields on the main thread before the worker thread starts,
        // and the thread posts these copies.
        on_text = c_on_text.getText().toString();
        off_text = c_off_text.getText().toString();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sid", sid);
                params.put("auto_on", switch_on.getChecked2());
                params.put("auto_on_text", on_text);
                params.put("auto_off", switch_off.getChecked2());
                params.put("auto_off_text", off_text);
                String url = context.getString(R.string.server)
                        + "msg/auto.update.jsp";
                // The save reply is kept local so it does not overwrite the info reply.
                String response = myURL.post(url, params);
                // A reply of "error" shows the network error; any other reply is routed to Save2.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SAVE);
                }
            }
        }.start();
    }

    public void Save2() {

    }

}
