/*
 * Deletes one kind of history on the server per button. A tap maps to an item key, Clear asks for
 * confirmation, and on "ok" a worker thread calls the clear endpoint. It reports back through
 * handler, which shows either a network error or the success popup.
 */
package com.jalvinor.qingsu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.my.MyActivity;
import com.my.Pop;

import tools.User;
import tools.myURL;

public class ClearActivity extends MyActivity {

    String response = "";

    User user;

    String sid = "";

    static final int CLEAR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        user = new User(context);
        sid = user.getSID();

        setContentView(R.layout.clear);

    }

    public void Clear(final String item){

        // Only "calls", "record" and "letter" get a label; any other key leaves the question
        // without one.
        String item_text = "";

        if(item.equals("calls")){
            item_text = "通话记录";
        }

        if(item.equals("record")){
            item_text = "充值记录";
        }

        if(item.equals("letter")){
            item_text = "私信记录";
        }

        MsgDialog dialog = new MsgDialog(context,"","确定删除所有"+item_text+"吗？","","取消","确定");
        dialog.listener = new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String s) {
                // Only the "ok" choice sends the request; cancelling does nothing.
                if(s.equals("ok")){
                    Pop.show(context,"loading","正在删除");
                    // The millisecond timestamp in t makes each request URL distinct.
                    String url = getString(R.string.server)+"home/clear.jsp?sid="+sid+"&item="+item+"&t="+System.currentTimeMillis();
                    new Thread(){
                        @Override
                        public void run() {

                            response = myURL.get(url);

                            // Any body other than the literal "error" counts as success; its
                            // content is not checked further.
                            if (response.equals("error")) {
                                handler.sendEmptyMessage(-1);
                            } else {
                                handler.sendEmptyMessage(CLEAR);
                            }

                        }
                    }.start();

                }
            }
        };
        dialog.show();

    }

    public void Clear2(){
        Pop.show(context,"ok","删除成功");
    }

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.clear_calls:
                Clear("calls");
                break;

            case R.id.clear_record:
                Clear("record");
                break;

            case R.id.clear_letter:
                Clear("letter");
                break;

            default:
                break;
        }
    }

    /**
     * Built with the activity on the main thread, so the popup and the error handling run on the
     * UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -1:
                    user.NetError();
                    break;
                case CLEAR:
                    Clear2();
                    break;
                default:
                    break;
            }

        }
    };
}
