/*
 * Asks the server to record a red packet for the user and shows the server's text in a dialog. Add
 * builds the query from the uid and the add, amount and pf cookies, fetches it on a background
 * thread into response, and posts RED so Get2 runs on the Handler's thread.
 */
package tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dialog.MsgDialog;
import com.jalvinor.qingsu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Red {
    static final int RED = 1;

    Context context;

    /**
     * Static, so it is shared by every Red instance; Get2 reads whatever the last Add stored.
     */
    static String response = "";

    User user;

    public Red(Context context) {
        this.context = context;
        user = new User(context);
    }

    /**
     * Bound to the constructing thread's Looper, normally the main thread, where the dialog can be
     * shown.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RED:
                    Get2();
                    break;
            }
        }
    };


    /*********************** 红包 Get ***********************/
    public void Get2() {
        if (context == null)
            return;

        String text = "";
        try {
            JSONObject mainObject = new JSONObject(response);
            // A missing key or unparsable reply leaves text empty, and no dialog appears.
            text = mainObject.getString("text");
        } catch (JSONException e) {
        }

        if (!text.equals("")) {
            MsgDialog d = new MsgDialog(context, "", text, "", "", "确定");
            d.listener = new MsgDialog.MsgDialogListener() {
                public void Select(String res) {
                    if (res.equals("ok")) {
                        // 暂时无
                    }
                }
            };
            d.show();
        }
    }

    /*********************** 红包 Add ***********************/
    public void Add() {
        String uid = user.getUID2();
        String add = user.getCookie("add");
        String amount = user.getCookie("amount");
        String pf = user.getCookie("pf");

        String url = context.getString(R.string.server) + "share/red.add.jsp?uid=" + uid + "&add=" + add + "&amount=" + amount + "&pf=" + pf;

        new Thread() {
            public void run() {
                response = myURL.get(url);
                // The -1 code matches no case in the handler's switch, so Get2 does not run.
                if (response.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(RED);
            }
        }.start();
    }
}
