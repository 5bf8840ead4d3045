/*
 * Shows a screen for an account that has been blocked or deleted, after first tearing down the
 * app's live connections and clearing session cookies. onCreate stops the background services,
 * closes the Mqtt singleton, reads the block state (default "del"), fetches block info on a worker
 * thread, and applies any server instruction passed in "str". The worker stores the reply in a
 * shared field, and the main-thread handler later reads it to show the text. EventBus messages can
 * also raise a notice while the screen is visible.
 */
package com.jalvinor.qingsu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.MyActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class BlockActivity extends MyActivity {
    User user;
    String uid;
    String state;
    String response="";
    TextView c_res;
    static final int INFO = 1;
    /**
     * Created at field initialization, the handler posts to the thread that built the activity, so
     * getInfo2 touches views on that thread.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case -1: user.NetError(); break;
                case INFO: getInfo2(); break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block);
        user = new User(context);
        c_res=(TextView)findViewById(R.id.c_res);

        uid=user.getUID2();
        ServiceUtils.getInstance(context).ForceStopAllService();
        user.setCookie("role",null);
        user.setCookie("gender",null);
        user.setCookie("new_letter",null);
        Mqtt.getInstance(context).close();
        state=user.Request("state");
        // An absent state is treated as "del".
        if(state==null){
            state="del";
        }

        getInfo();

        String str=user.Request("str");
        if(str!=null){
            Act(str);
        }
    }


    public void Act(String str){
        try{
            // All seven keys must exist. A missing one throws before anything is applied, so the
            // state cookie is written only when the whole payload parses.
            JSONObject map=new JSONObject(str);
            String content=map.getString("content");
            String toast=map.getString("toast");
            String alert=map.getString("alert");
            String change=map.getString("change");
            String exit=map.getString("exit");
            String state=map.getString("state");
            user.setCookie("state",state);
            if(state.equals("del")){
            }
            if(change.equals("yes")){
            }

            // The toast and alert come first and exit is checked last, so exit "yes" ends the
            // process right after they are raised.
            if(toast.equals("yes")) {
                MyToast.show(context,content);
            }
            if(alert.equals("yes")) {
                Alert(content);
            }
            if(exit.equals("yes")){
                System.exit(0);
            }
        }catch(JSONException e){}
    }



    public void getInfo(){
        String url=getString(R.string.server)+"block/info.jsp?uid="+uid;
        new Thread(){
            @Override
            public void run(){
                // The reply goes into the shared response field before the handler is signalled,
                // and getInfo2 then reads that same field.
                response =myURL.get(url);
                if(response.equals("error")){
                    handler.sendEmptyMessage(-1);
                }else{
                    handler.sendEmptyMessage(INFO);
                }
            }
        }.start();
    }
    public void getInfo2(){
        // Replies of two characters or fewer stay hidden. For example, "[]" has length 2 and is
        // not shown, while "ok!" is.
        if(response.length()>2){
            c_res.setVisibility(View.VISIBLE);
            c_res.setText(response);
        }
    }
    public void Clear(){
        // Clears five cookies, including uid and sid, which onCreate leaves in place.
        user.setCookie("uid",null);
        user.setCookie("sid",null);
        user.setCookie("state",null);
        user.setCookie("gender",null);
        user.setCookie("new_letter",null);
    }

    @Override
    public void Alert(String message){
        // The dialog has a single confirm button and cannot be dismissed with back or an outside
        // touch, so "ok" is the only way out and it closes the screen.
        MsgDialog myDialog = new MsgDialog(context,"温馨提示",message,"","","确定");
        myDialog.setBackAble(false);
        myDialog.setTouch(false);
        myDialog.listener= new MsgDialog.MsgDialogListener() {
            @Override
            public void Select(String code) {
                if (code.equals("ok")) {
                    finish();
                }
            }
        };
        myDialog.show();
    }

    public void onClick(View v){
        Clear();
    }

    @Override
    protected void onStop() {
        // Unregisters only when registered, since EventBus would otherwise be asked to drop a
        // subscriber it does not hold.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String str) {
        // "home" returns before the parent handler, so it is ignored on this screen.
        if(str.equals("home")) return;
        super.getMessage(str);
        // Strings under 20 characters get only the parent's handling and are not parsed as JSON
        // here.
        if(str.length()<20) return;
        try{
            JSONObject map=new JSONObject(str);
            String type=map.getString("type");
            String content=map.getString("content");
            if(type.equals("show_msg")){
                Alert.show(context,content);
            }
        }catch(JSONException e){}
    }

}
