/*
 * Edits one text entry and posts it to the server's phrase.add.jsp, starting from
 * User.Request("introduce"). save runs the request on a background thread and keeps the reply in
 * response. It then signals handler, which on the main thread either closes the screen and reloads
 * the static list, or shows the reply in an alert.
 */
package com.ralvatia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.list.MyListView;
import com.my.MyActivity;
import com.my.Pop;
import com.jalvinor.qingsu.R;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PhraseActivity extends MyActivity {

    /**
     * Static and assigned from outside this class. It is reloaded after a successful save and
     * skipped while null.
     */
    public static MyListView listview;
    Context context;
    String sid;
    User user;
    String response;
    String introduce = "";
    EditText text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phrase);
        context = this;
        user = new User(context);
        sid = user.getSID();

        text = (EditText)findViewById(R.id.content);
        introduce = user.Request("introduce");
        // Both a missing value and the literal string null become empty, so the box never shows
        // the word null.
        if(introduce==null) introduce = "";
        if(introduce.equals("null")) introduce = "";
        text.setText(introduce);
        text.setSelection(introduce.length());
        text.setFocusable(false);
        text.setFocusable(true);
        text.setFocusableInTouchMode(true);
        text.requestFocus();
    }

    //监听处理消息
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==-1) user.NetError();

            // what 1 means the reply was not error. Only the exact body ok counts as success; any
            // other body is shown as-is.
            if(msg.what==1){
                if(response.equals("ok")){
                    Pop.show(context,"ok","保存成功");
                    finish();
                    if(listview!=null) listview.ReLoad();
                }else{
                    Pop.close();
                    Alert.show(context,response);
                }
            }
        }
    };

    public void onClick(View v){
        int i = v.getId();
        if(i==R.id.title_button){
            save();
        }
    }

    public void save(){
        final String content = text.getText().toString();
        // Empty input is rejected before any network call, but text of only spaces still passes.
        if(content.equals("")){
            MyToast.show(context,"内容不能为空");
            return;
        }
        Pop.show(context,"loading","正在保存");
        new Thread(){
            @Override
            public void run() {
                Map<String,String> par = new HashMap<>();
                par.put("sid",sid);
                par.put("content",content);

                String u = getString(R.string.server)+"msg/phrase.add.jsp";
                // Stored in a field so the handler can read it; it is written before either
                // message is sent.
                response = myURL.post(u,par);
                if(response.equals("error")) handler.sendEmptyMessage(-1);
                else handler.sendEmptyMessage(1);
            }
        }.start();
    }


}
