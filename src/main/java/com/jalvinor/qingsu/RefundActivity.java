/*
 * Fetches a trade's refund details from the server and shows them with the refundable amount
 * prefilled. It then validates the user's amount and sends a refund request to the WeChat or
 * Alipay endpoint chosen by the server's "way". Both requests run on worker threads that store the
 * body in the shared response field and post a message. The handler then runs getInfo2 or submit2
 * on the main thread to parse it, or reports a network error when the body is "error". submit
 * relies on getInfo2 having filled num, refund2 and way.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class RefundActivity extends MyActivity {
    Context context;
    /**
     * Message codes for the handler; -1 is used for network failure.
     */
    static final int INFO = 1, SUBMIT = 2;
    User user;
    String trade = "", uid;
    TextView c_text;
    MyEditText c_refund;
    String response, way = "", refund2 = "";
    String url = "";
    int refund_fee;
    /**
     * Becomes true once a refund request is accepted and blocks any further submission from this
     * screen.
     */
    boolean res = false;
    double num;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refund);
        context = this;
        user = new User(this);
        trade = user.Request("trade");
        c_text = (TextView) findViewById(R.id.c_text);
        c_refund = (MyEditText) findViewById(R.id.c_refund);
        uid = user.getUID2();
        getInfo();
    }

    public void getInfo() {
        Load.show(context);
        Thread downloadThread = new Thread() {
            public void run() {
                String url = getString(R.string.server) + "pay/refund.info.jsp?uid=" + uid + "&trade=" + trade;
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else
                    handler.sendEmptyMessage(INFO);
            }
        };
        downloadThread.start();
    }

    public void getInfo2() {
        Load.close();
        try {
            // text is URL-decoded as UTF-8 and shown as HTML; refund2 is the refundable amount and
            // num the amount paid. A missing key stops parsing at that point and shows the
            // exception, leaving the later fields unchanged.
            JSONObject jsonObj = new JSONObject(response);
            String text = jsonObj.getString("text");
            String _text = URLDecoder.decode(text, "UTF-8");//解码
            refund2 = jsonObj.getString("refund2");
            num = jsonObj.getDouble("num");
            c_text.setText(Html.fromHtml(_text));
            c_refund.setText(refund2);
            way = jsonObj.getString("way");
        } catch (JSONException e) {
            Alert.show(context, e.toString());
        } catch (UnsupportedEncodingException e) {
        }
    }

    public void submit() {
        if (res) {
            Alert.show(context, "已经申请退款，请耐心等待，注意查收");
            return;
        }
        // Amounts go to the server in cents, so num 12.5 gives total_fee 1250. refund_fee stays
        // equal to it unless a smaller amount is entered.
        int total_fee = (int) Math.round(num * 100);
        refund_fee = total_fee;
        String r = c_refund.getText();
        if (r.equals("")) {
            Alert.show(context, "请输入退款金额");
            return;
        }
        try {
            // The refundable amount must be positive, and the entered amount must be positive and
            // no more than either the amount paid or the refundable amount. For example, with num
            // 12.5 and refund2 10, "11" fails and "3.2" gives refund_fee 320.
            if (Double.parseDouble(refund2) <= 0 || Double.parseDouble(r) <= 0 ||
                    Double.parseDouble(r) > num ||
                    Double.parseDouble(r) > Double.parseDouble(refund2)) {
                Alert.show(context, "申请失败");
                return;
            }
            if (Double.parseDouble(r) < num)
                refund_fee = (int) Math.round(Double.parseDouble(r) * 100);
        } catch (NumberFormatException e) {
            Alert.show(context, "申请失败");
            return;
        }

        if (way.equals("wx")) {
            // The timestamp makes each request URL different.
            url = context.getString(R.string.server) + "pay/refund.wx.jsp?t=" + System.currentTimeMillis() +
                    "&uid=" + uid + "&trade=" + trade + "&total_fee=" + total_fee + "&refund_fee=" + refund_fee;
        }
        if (way.equals("alipay")) {
            url = context.getString(R.string.server) + "pay/refund.alipay.jsp?t=" + System.currentTimeMillis() +
                    "&uid=" + uid + "&trade=" + trade + "&total_fee=" + total_fee + "&refund_fee=" + refund_fee;
        }
        Log.e("-", url);
        Load.show(context);
        Thread downloadThread = new Thread() {
            public void run() {
                response = myURL.get(url);
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else
                    handler.sendEmptyMessage(SUBMIT);
            }
        };
        downloadThread.start();
    }

    public void submit2() {
        Load.close();
        try {
            JSONObject jsonObj = new JSONObject(response);
            String text = jsonObj.getString("text");
            String code = jsonObj.getString("code");
            // Any code other than "chatting" counts as done: refund2 becomes "0" and res blocks
            // resubmission. The server's text is shown in either case.
            if (!code.equals("chatting")) {
                refund2 = "0";
                res = true;
            }
            Alert.show(context, text);
        } catch (JSONException e) {
            Alert.show(context, e.toString());
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case INFO:
                    getInfo2();
                    break;
                case SUBMIT:
                    submit2();
                    break;
            }
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button:
                submit();
                break;
        }
    }
}
