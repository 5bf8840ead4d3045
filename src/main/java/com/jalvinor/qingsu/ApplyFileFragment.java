/*
 * Shows the profile-completion step of the application. Each resume fetches the user's profile
 * status on a worker thread. The main-thread Handler parses it into per-item state and text fields
 * and paints each Menu row green when its state is "ok" and red otherwise. Each row opens the
 * screen where that item is filled in, and coming back resumes the fragment and reloads the
 * statuses. Next advances the host ApplyActivity to step 2 only when all seven checked states are
 * "ok"; Back returns to step 0.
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

import androidx.fragment.app.Fragment;

import com.my.Load;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.Menu;
import tools.User;
import tools.myURL;

public class ApplyFileFragment extends Fragment {
    /**
     * Static and assigned outside this class; Click calls setSelect on it for both the back and
     * next buttons.
     */
    public static ApplyActivity applyActivity;
    View btn_pre,btn_next;
    Context context;
    User user;
    String uid = "";
    String response = "";
    /**
     * The cert row is shown only when the server sends cert text.
     */
    Menu file_nick,file_head,file_file,file_pay,file_phone,file_voice,file_topic,file_cert;

    /**
     * Every state and text starts as "", so Next is refused until a reply has been parsed with
     * "ok" states.
     */
    String nick_state="";
    String nick="";
    String nick_text="";
    String head_state="";
    String head_text="";
    String file_state="";
    String file_text="";
    String pay_state="";
    String pay_text="";
    String phone_state="";
    String phone_text="";
    String voice_state="";
    String voice_text="";
    String topic_state="";
    String topic_text="";

    View.OnClickListener click= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Click(view);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局
        View v=inflater.inflate(R.layout.apply_file, container,false);

        //得到控件
        context=getContext();
        user=new User(context);
        uid=user.getUID2();
        file_nick=v.findViewById(R.id.file_nick);
        file_head=v.findViewById(R.id.file_head);
        file_file=v.findViewById(R.id.file_file);
        file_pay=v.findViewById(R.id.file_pay);
        file_phone=v.findViewById(R.id.file_phone);
        file_voice=v.findViewById(R.id.file_voice);
        file_topic=v.findViewById(R.id.file_topic);
        file_cert=v.findViewById(R.id.file_cert);

        btn_pre=v.findViewById(R.id.btn_pre);
        btn_next=v.findViewById(R.id.btn_next);

        //设置监听
        btn_next.setOnClickListener(click);
        btn_pre.setOnClickListener(click);
        file_nick.setOnClickListener(click);
        file_head.setOnClickListener(click);
        file_file.setOnClickListener(click);
        file_pay.setOnClickListener(click);
        file_phone.setOnClickListener(click);
        file_voice.setOnClickListener(click);
        file_topic.setOnClickListener(click);

        file_cert.setOnClickListener(click);
        return v;
    }

    public void Click(View v){
        switch (v.getId()){
            case R.id.btn_pre:
                applyActivity.setSelect(0);
                break;
            case R.id.btn_next:
                // Exactly seven states are compared here; the cert row has no state field and is
                // not part of this condition.
                if(nick_state.equals("ok") &&
                        head_state.equals("ok") &&
                        file_state.equals("ok") &&
                        pay_state.equals("ok") &&
                        phone_state.equals("ok") &&
                        voice_state.equals("ok") &&
                        topic_state.equals("ok")){
                    applyActivity.setSelect(2);
                }else{
                    // The alert asks the user to complete the profile first.
                    Alert.show(context,"请先完善资料");
                }
                break;
            case R.id.file_nick:   //设置昵称
                Intent intent = new Intent(context, InputActivity.class);
                Bundle bl=new Bundle();
                bl.putString("item","nick");
                intent.putExtras(bl);
                // The nick and head rows start their screens for a result with request code 9,
                // while the other rows use plain startActivity. In every case onResume reloads the
                // statuses when the user returns.
                startActivityForResult(intent, 9);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;
            case R.id.file_head:     //设置头像
                intent = new Intent(context, PhotosActivity.class);
                bl = new Bundle();
                // PhotosActivity receives act "cut" and the image type "head".
                bl.putString("act", "cut");
                bl.putString("type", "head");  //传入图片类型
                intent.putExtras(bl);
                startActivityForResult(intent, 9);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

                break;
            case R.id.file_file:  //完善申请资料
                intent = new Intent(context, FileBasicActivity.class);
                startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_pay: //绑定银行卡
                intent = new Intent(context, AccountActivity.class);
                startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_phone://完善手机号
                intent = new Intent(context, RegistPhoneActivity.class);
                bl = new Bundle();
                bl.putString("act", "phone");
                intent.putExtras(bl);
                // This launch goes through context, the host Activity, rather than the fragment.
                // The change is still picked up by onResume's reload.
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_voice://填写语音询问价格
                intent = new Intent(context, VoiceAddActivity.class);
                bl = new Bundle();
                bl.putString("act", "save");
                intent.putExtras(bl);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;

            case R.id.file_topic:  //话题
                intent = new Intent(context, TopicActivity.class);
                bl = new Bundle();
                intent.putExtras(bl);
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
            case R.id.file_cert:
                intent = new Intent(context, CertActivity.class);
                startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                break;
        }
    }

    static final int FILE=1;
    /**
     * The FILE case parses and paints the reply, and the -1 case reports a network error. Both run
     * on the thread whose looper built the fragment.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FILE:  //得到资料信息
                    getFile2();
                    break;
                case -1:        //连接失败
                    user.NetError();
                    break;
            }
        }
    };

    public void getFile(){
        Load.show(context);
        Thread thread=new Thread(){
            @Override
            public void run(){
                String url=getString(R.string.server)+"apply/file.jsp?uid="+uid;
                // The reply is kept in the shared response field so that getFile2 can read it on
                // the main thread.
                response=myURL.get(url);

                //失败
                if(response.equals("error"))
                    handler.sendEmptyMessage(-1);
                    //成功
                else
                    handler.sendEmptyMessage(FILE);
            } //run()
        };//Thread()

        thread.start();
    }

    public void getFile2(){
        // The loading indicator is closed before parsing, so it closes even when the reply is
        // malformed.
        Load.close();
        // Stays "" unless the reply carries cert_text, and the "" value hides the cert row below.
        String cert_text="";
        // Keys are read in order, and the first missing key throws and stops the block. Fields
        // read before it get new values, and later ones keep their previous values. Example: if
        // "topic_state" is missing, topic_state and topic_text keep their old values, and
        // cert_text stays "" so the cert row is hidden.
        try {
            JSONObject j = new JSONObject(response);
            nick=j.getString("nick");
            nick_state=j.getString("nick_state");
            nick_text=j.getString("nick_text");
            head_state=j.getString("head_state");
            head_text=j.getString("head_text");
            file_state=j.getString("file_state");
            file_text=j.getString("file_text");
            pay_state=j.getString("pay_state");
            pay_text=j.getString("pay_text");
            phone_state=j.getString("phone_state");
            phone_text=j.getString("phone_text");
            voice_state=j.getString("voice_state");
            voice_text=j.getString("voice_text");
            topic_state=j.getString("topic_state");
            topic_text=j.getString("topic_text");

            j.getString("result_text");
            j.getString("result_state");
            cert_text=j.getString("cert_text");
        } catch (JSONException e) {
        }

        // The two colours mark each row's status: green for a state of "ok", red for any other
        // value, including "".
        int green=context.getResources().getColor(R.color.green);
        int red=context.getResources().getColor(R.color.red);
        // Example: head_state "ok" shows head_text in green; a state of "" after a failed first
        // fetch shows it in red.
        if(head_state.equals("ok"))file_head.setText(head_text,green);
        else file_head.setText(head_text,red);

        if(file_state.equals("ok"))file_file.setText(file_text,green);
        else file_file.setText(file_text,red);

        if(pay_state.equals("ok"))file_pay.setText(pay_text,green);
        else file_pay.setText(pay_text,red);

        if(phone_state.equals("ok"))file_phone.setText(phone_text,green);
        else file_phone.setText(phone_text,red);

        if(voice_state.equals("ok"))file_voice.setText(voice_text,green);
        else file_voice.setText(voice_text,red);

        if(topic_state.equals("ok"))file_topic.setText(topic_text,green);
        else file_topic.setText(topic_text,red);

        file_nick.setText(nick);
        if(nick_state.equals("ok"))file_nick.setText(nick_text,green);
        else file_nick.setText(nick_text,red);

        // The cert row gets no state check; it is green whenever it has text and gone otherwise.
        if(cert_text.equals("")) file_cert.setVisibility(View.GONE);
        else file_cert.setText(cert_text,green);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on every resume is how the rows reflect changes made in the screens that Click
        // opens.
        getFile();
    }

}
