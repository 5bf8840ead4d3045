/*
 * Runs a one-to-one chat screen with the peer whose id comes from the launching request, wiring a
 * set of helper objects around a message list view and an input bar. onCreate builds the helpers
 * in init, then starts two background fetches, the config fetch and the file fetch. Each fetch
 * thread stores its raw reply in a field and posts a message code to handler, which parses the
 * reply on the main thread; the file fetch then chains into the seconds fetch. EventBus strings
 * arrive in getMessage and are routed by their type to the list, to msgView or to the
 * typing-status methods. Unsent text is kept per peer in the static map cs across pause, destroy
 * and restart.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chat.ChatPermission;
import com.dialog.BillDialog;
import com.dialog.CallDialog;
import com.dialog.GiftsDialog;
import com.dialog.PhraseDialog;
import com.calnozo.Mqtt;
import com.my.Load;
import com.my.MoreView;
import com.my.MyActivity;
import com.bramerel.Album;
import com.bramerel.PhotoPermission;
import com.jalvinor.qingsu.PhotosActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.UserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import oss.YunUpload;

import tools.Alert;
import tools.BarUtils;
import tools.MyLog;
import tools.MyToast;
import tools.PermitFloat;
import tools.User;
import tools.myURL;

public class MsgActivity extends MyActivity {

    /**
     * Message codes for handler. FILE, SECONDS and CONF are posted by the fetch threads; -1 is
     * used for a network error.
     */
    static final int FILE = 1;
    static final int PHOTO = 2;
    static final int TIME = 3;
    static final int ACT = 4;
    static final int AUTO = 5;
    static final int SECONDS = 6;
    static final int CREATE = 7;
    static final int CONF = 8;

    /**
     * Static, so every instance shares the last peer id set in onCreate or onStart. Helpers built
     * in init get the value that is current at that moment.
     */
    public static String uid2;
    /**
     * The peer id this instance was opened for. onStart copies it back into the static uid2, which
     * another chat screen may have overwritten in the meantime.
     */
    String ownUid2;
    User user;
    MqttUtils mqttUtils;
    GiftUtils giftUtils;
    MsgUtils msgUtils;
    CameraUtils cameraUtils;

    Context context;
    VoiceUtils voiceUtils;
    String url;
    ImageUtils imageUtils;
    PicUtils picUtils;

    ImageView voice_btn;
    View msg_send;
    View text_div;
    View emoji_div;
    View menu_div;
    ImageView emoji_btn;
    View emoji_del;
    View msg_add;
    View c_online;
    ImageView c_head;
    TextView c_nick;

    MsgAdapter adapter;
    MsgMore msgMore;

    KeyBox keyBox;
    ImageView c_feed_img;
    TextView c_feed_text;
    View c_feed;

    EditText c_edit;
    View input_div;
    MsgListView listview;
    EmojiView emojiView;
    EmojiAdapter emojiAdapter;
    GridView gridview;
    TextView voice_div;
    View btn_call;

    /**
     * Draft text keyed by peer id, shared by all instances. onPause and onDestroy write it and
     * onStart reads it back, so a half-typed message survives leaving the screen. An empty draft
     * removes the key instead of storing "".
     */
    static HashMap<String, String> cs = new HashMap<String, String>();

    TopLog topLog;
    TextView c_state;
    TextView c_second;
    TextView c_time;
    TextView c_btn;
    TextView c_text;

    PhraseDialog phraseDialog;

    ChatPermission chatPermission;
    PhotoPermission photoPermission;


    String sid;
    String uid;
    /**
     * Raw reply of the file fetch, written on the worker thread and parsed by getFile2 only after
     * the FILE message arrives.
     */
    String response = "";
    /**
     * Raw reply of the seconds fetch, parsed by Seconds2.
     */
    String response2 = "";
    String response3 = "";
    String nick = "";
    String nick2 = "";
    String head2 = "";
    String myhead = "";
    String black = "";

    /**
     * Seconds value from the last seconds reply or bill dialog. It is passed to msgView and to
     * each new BillDialog.
     */
    int seconds = 0;

    int second = 0;

    /**
     * Set to "voice" when a recording starts and to "call" by MenuCall. The permission listener
     * dials only when it is "call", so a permission grant made for recording never starts a call.
     */
    public String voice_act;

    String price = "";

    MsgView msgView;

    int comment_second = 0;

    BillDialog billDialog = null;

    String feed_id = "0";
    String feed_img = "";
    String feed_text = "";

    /**
     * Raw config reply, parsed by Conf2.
     */
    String response_conf = "";
    String domain_msg = "";

    /**
     * Clears the typing-status label. The show methods cancel and re-post r, so the label stays
     * until 3 s after the most recent status event.
     */
    Handler handler2 = new Handler();
    Runnable r = new Runnable() {
        @Override
        public void run() {
           hideInputting();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the chat open over the lock screen, dismiss the keyguard, wake the screen and keep
        // it on while shown.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.msg);
        context=this;
        user=new User(this);
        sid=user.getSID2();
        uid=user.getUID2();
        // The peer id comes from the request, the own sid and uid from User. ownUid2 keeps a
        // per-instance copy because uid2 is static.
        uid2=user.Request("uid");
        ownUid2=uid2;

        MyLog.show("uid2:"+uid2);

        // Registers this instance on NoticeActivity's static field.
        NoticeActivity.msgActivity=this;

        // init must run before Conf and getFile. Their handler callbacks write into msgUtils,
        // adapter, msgView and the other helpers that init creates.
        init();
        Conf();
        getFile();
    }

    /**
     * Fetches the upload and chat config on a worker thread. The literal reply "error" is mapped
     * to code -1, and any other reply to CONF; the timestamp query keeps each request URL unique.
     */
    public void Conf()
    {
        Thread thread=new Thread(){

            @Override
            public void run() {


                response_conf=myURL.get(context.getString(R.string.server)+"call/conf.jsp?t="+System.currentTimeMillis());

                if(response_conf.equals("error"))
                    handler.sendEmptyMessage(-1);
                else
                    handler.sendEmptyMessage(CONF);
            }
        };

        thread.start();
    }

    /**
     * Runs on the main thread after CONF. It shares the message domain with msgUtils and the
     * adapter, redraws the list so existing items use it, and sets up YunUpload with the endpoint
     * and bucket. A missing key shows the JSON error in a toast, and the fields after the failing
     * key are left unset.
     */
    public void Conf2()
    {
        try {

            JSONObject obj=new JSONObject(response_conf);
            String endpoint=obj.getString("endpoint");
            String bucket_msg=obj.getString("bucket_msg");
            domain_msg=obj.getString("domain_msg");

            msgUtils.domain_msg=domain_msg;
            adapter.domain_msg=domain_msg;
            adapter.notifyDataSetChanged();

            YunUpload.getInstance(context).init(endpoint,bucket_msg);

            comment_second=obj.getInt("comment_second");
            msgView.comment_second=comment_second;


        } catch (JSONException e) {
            MyToast.show(context,e.toString());
        }
    }



    /**
     * Builds every helper and passes each one the shared listview, mqttUtils and msgUtils
     * references. It picks the list URL from three cases: the plain peer list, a search jump when
     * an "id" request value is present, or a feed share. It also sets up the permission, voice,
     * phrase and photo callbacks.
     */
    public void init()
    {
        refer_div=findViewById(R.id.c_refer_div);
        btn_call=findViewById(R.id.btn_call);


        c_feed=findViewById(R.id.c_feed);
        c_feed_img=(ImageView) findViewById(R.id.c_feed_img);
        c_feed_text=(TextView) findViewById(R.id.c_feed_text);


        chatPermission=new ChatPermission(context);
        chatPermission.SetPermissionListener(permissionListener);

        BarUtils.setBarMsgPage(this);

        mqttUtils=new MqttUtils(context);
        picUtils=new PicUtils(context);


        c_nick=(TextView) findViewById(R.id.c_nick);
        c_head=(ImageView) findViewById(R.id.c_head);

        input_div=findViewById(R.id.input_div);
        // Hidden until getFile2 has loaded the profile data, so the user cannot send before nick
        // and head are known.
        input_div.setVisibility(View.INVISIBLE);

        listview=(MsgListView)findViewById(R.id.listview);
        MoreView.getInstance(context).setListview(listview);

        emoji_div=findViewById(R.id.emoji_div);
        menu_div=findViewById(R.id.menu_div);
        text_div=findViewById(R.id.text_div);
        voice_div=(TextView)findViewById(R.id.voice_div);
        msg_add=findViewById(R.id.msg_add);
        msg_send=findViewById(R.id.msg_send);
        voice_btn=(ImageView)findViewById(R.id.voice_btn);
        emoji_btn=(ImageView)findViewById(R.id.emoji_btn);

        c_edit=(EditText)findViewById(R.id.c_edit);
        c_edit.addTextChangedListener(new EditChangedListener());


        gridview = (GridView)findViewById(R.id.gridview);
        emoji_del=findViewById(R.id.emoji_del);

        emojiView=new EmojiView(context);
        emojiView.initView(c_edit,gridview,emoji_del);


        voiceUtils=new VoiceUtils(context);
        voiceUtils.setVoiceButton(voice_div);

        // uid2 is read at this moment. Each helper keeps the peer id that is current while init
        // runs.
        msgUtils=new MsgUtils(context,uid2,this);
        msgUtils.initView(c_edit);
        msgUtils.listview=listview;
        msgUtils.mqttUtils=mqttUtils;

        giftUtils=new GiftUtils(context,uid2);
        giftUtils.msgUtils=msgUtils;
        giftUtils.mqttUtils=mqttUtils;



        imageUtils=new ImageUtils(context,uid2);
        imageUtils.listview=listview;
        imageUtils.mqttUtils=mqttUtils;

        cameraUtils=new CameraUtils(context);
        cameraUtils.imageUtils=imageUtils;

        msgMore=new MsgMore(context);
        msgMore.uid2=uid2;
        msgMore.listview=listview;


        // Voice recording callback. A recording start closes the floating PermitFloat view and
        // marks voice_act. A finished recording is uploaded at once in "free" or "bill" mode; in
        // any other mode it is uploaded only after the bill dialog reports paid seconds.
        VoiceUtils.Listener voiceListener=new VoiceUtils.Listener() {
            @Override
            public void Act(String Act) {
                if(Act.equals("start")) {
                    voice_act="voice";
                    PermitFloat.getInstance(context).close();
                }
            }

            @Override
            public void Finish(final String path, final int second) {

                String cutype= Reply.getInstance(context).pay_mode;

                if(cutype.equals("free") || cutype.equals("bill"))
                {
                    msgUtils.upload_voice(path,second);
                }else {

                    billDialog = new BillDialog(context,uid2,nick2,head2,price,seconds);

                    billDialog.SetCallListener(new BillDialog.BillDialogListener() {
                        @Override
                        public void call(int paidSeconds) {

                            // Stores the paid seconds before uploading, so msgView and any later
                            // BillDialog use the new value.
                            seconds=paidSeconds;
                            msgView.setSeconds(seconds);

                            billDialog.dismiss();
                            msgUtils.upload_voice(path,second);
                        }

                    });

                    billDialog.show();
                }
            }
        };
        voiceUtils.setListener(voiceListener);

        keyBox=new KeyBox(context);
        keyBox.initView(listview,c_edit,emoji_div,menu_div,emoji_btn,msg_add,emoji_del);



        url=getString(R.string.server)+"msg/get.jsp?sid="+sid+"&uid2="+uid2+"&version_code="+user.getVersionCode();
        MyLog.show(url);

        // A null, empty or literal "null" id all become "0", which means no search jump.
        String id=user.Request("id");

        if(id==null)
            id="0";

        if(id.equals("") || id.equals("null"))
            id="0";

        // With a message id the list opens in search mode and shows that message together with the
        // search word.
        if(!id.equals("0"))
        {
            url=getString(R.string.server)+"msg/get.jsp?sid="+sid+"&uid2="+uid2+"&version_code="+user.getVersionCode()+"&id="+id;
            listview.mode="search";
            listview.search_id=id;
            listview.search_word=user.Request("word");
        }

        Log.e("--","url:"+url);



        adapter=new MsgAdapter(context);
        adapter.msgActivity=this;
        adapter.setListView(listview);
        adapter.input_div=input_div;
        adapter.keyBox=keyBox;
        adapter.msgUtils=msgUtils;


        feed_img=user.Request("feed_img");
        feed_text=user.Request("feed_text");

        feed_id=user.Request("feed_id");

        c_feed.setVisibility(View.GONE);

        // A non-null feed_text means the chat was opened from a feed share. The feed preview is
        // shown, and the list URL is replaced by one with uid2=-1.
        if(feed_text!=null) {


            c_feed.setVisibility(View.VISIBLE);

            // A 150-character text is cut to its first 99 characters. A text of exactly 100
            // characters is kept whole.
            if(feed_text.length()>100)
                feed_text=feed_text.substring(0,99);

            c_feed_text.setText(feed_text);

            if(!feed_img.equals(""))
                Glide.with(context.getApplicationContext()).load(feed_img).dontAnimate().into(c_feed_img);
            else
                c_feed_img.setVisibility(View.GONE);



            url=getString(R.string.server)+"msg/get.jsp?sid="+sid+"&uid2=-1&version_code="+user.getVersionCode();

            // The put calls only throw for invalid keys or values, so the catch is left empty. The
            // resulting JSON is handed to MsgSend as the pending feed payload.
            JSONObject feed_obj=new JSONObject();

            try {
                feed_obj.put("type","feed");
                feed_obj.put("id",String.valueOf(feed_id));
                feed_obj.put("img",feed_img);
                feed_obj.put("text",feed_text);
            } catch (JSONException e) {

            }

            String feed_json=feed_obj.toString();


            MsgSend.getInstance(context).feed=feed_json;

        }

        // Starts loading the list with whichever of the three URLs was picked above.
        listview.setData(adapter,url);

        input_div.getRootView().setBackgroundColor(Color.parseColor("#f2f2f2"));


        photoPermission=new PhotoPermission(context);

        // After photo permission is granted, opens PhotosActivity with request code 102 after a 30
        // ms delay. The result comes back in onActivityResult.
        PhotoPermission.PermitListener permitListener=new PhotoPermission.PermitListener() {
            @Override
            public void Permit() {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent=new Intent(context, PhotosActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("act","msg");
                        bundle.putString("type","head");
                        intent.putExtras(bundle);
                        startActivityForResult(intent,102);

                    }
                },30);
            }
        };

        photoPermission.setPermitListener(permitListener);

        MsgTime.getInstance(context).StartTime();

        c_state=(TextView)findViewById(R.id.c_state);
        c_second=(TextView)findViewById(R.id.c_second);
        c_time=(TextView)findViewById(R.id.c_time);
        c_btn=(TextView)findViewById(R.id.c_btn);
        c_text=(TextView)findViewById(R.id.c_text);
        c_online=findViewById(R.id.c_online);


        // msgView and msgUtils refer to each other, so both assignments below are needed before
        // either one uses the other.
        msgView=new MsgView(context,listview,c_online,c_state,
                c_second,c_time,c_btn,c_text,c_edit,btn_call);
        msgView.uid2=uid2;
        msgView.msgUtils=msgUtils;
        msgView.msgActivity=this;
        msgUtils.msgView=msgView;

        // Picking a phrase puts it into the edit box and sends it through the same checks as a
        // typed message.
        PhraseDialog.PhraseListener phraseListener=new PhraseDialog.PhraseListener() {
            @Override
            public void Select(String content) {
                phraseDialog.dismiss();
                c_edit.setText(content);
                send();
            }
        };

        phraseDialog=new PhraseDialog(context,phraseListener);
        phraseDialog.msgUtils=msgUtils;

        AutoReply autoReply=new AutoReply(context,listview,uid2);

        // Records a visit from the own uid to this peer.
        MsgVisit.getInstance(context).Visit(uid2,uid);
    }

    /**
     * Sends the text in c_edit. It refuses with a toast when msgView reports either side busy:
     * busy for the own side, busy2 for the peer. Otherwise "free" and "bill" modes send at once,
     * and every other pay_mode first asks for paid seconds through BillDialog.
     */
    public void send()
    {
        MyLog.show("busy:"+msgView.busy+"-busy2:"+msgView.busy2);


        if(msgView.busy.equals("yes"))
        {
            MyToast.show(context,"您正在跟其他人通话");

            return;
        }

        if(msgView.busy2.equals("yes"))
        {
            MyToast.show(context,"对方正在通话中");

            return;
        }

        String cutype= Reply.getInstance(context).pay_mode;

        if(cutype.equals("free") || cutype.equals("bill"))
        {
            msgUtils.sendText();
        }else {

            billDialog = new BillDialog(context,uid2,nick2,head2,price,seconds);

            billDialog.SetCallListener(new BillDialog.BillDialogListener() {
                @Override
                public void call(int second) {

                    seconds=second;
                    msgView.setSeconds(seconds);

                    billDialog.dismiss();
                    msgUtils.sendText();
                }

            });

            billDialog.show();
        }


    }

    /**
     * Main-thread side of the fetch threads. Each code calls the matching parse method, and -1
     * reports a network error through User.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case -1:
                    user.NetError();

                    break;

                case FILE:
                    getFile2();

                    break;

                case SECONDS:

                    Seconds2();

                    break;

                case CONF:
                    Conf2();

                    break;
            }
        }
    };


    /**
     * Fetches the peer's seconds on a worker thread. It reads role1 from Reply, which getFile2
     * sets just before calling this, so the role reflects the latest file reply.
     */
    public void Seconds()
    {

        Thread thread=new Thread(){

            @Override
            public void run() {

                String url=getString(R.string.server)+"msg/seconds.jsp?role="+Reply.getInstance(context).role1+"&uid="+uid+"&uid2="+uid2+"&t="+System.currentTimeMillis();

                log(url);

                response2 = myURL.get(url);

                if (response2.equals("error") ) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(SECONDS);
                }


            }
        };

        thread.start();

    }

    /**
     * Parses the seconds reply. Load.close is called before parsing, whether or not the parse
     * succeeds.
     */
    public void Seconds2()
    {

        Load.close();

        String pay_mode=Reply.getInstance(context).pay_mode;

        Log.e("--","msg-second:"+response2);

        try {
            JSONObject obj=new JSONObject(response2);

            seconds=obj.getInt("seconds");

            msgView.setSeconds(seconds);

            // For example, seconds = 90 while topLog is in "pay" state calls show("", "") on it;
            // 60 or less leaves it as it is.
            if(seconds>60) {

                if (msgView.topLog.state.equals("pay"))
                    msgView.topLog.show("", "");
            }



        } catch (JSONException e) {

        }

    }


    /**
     * EventBus delivers these strings on the main thread. The plain strings "home" and "hangup"
     * are handled before JSON parsing. Every other string reaches super.getMessage, and a string
     * that is not valid JSON is then dropped by the empty catch.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(String msg)
    {
        if(msg.equals("home"))
            return;

        if(msg.equals("hangup")){
            msgView.hangup();
            return;
        }

        super.getMessage(msg);

        try {

            JSONObject obj=new JSONObject(msg);

            String type=obj.getString("type");

            // Stops audio playback in the list and ends handling for this event.
            if(type.equals("play-stop"))
            {
                adapter.StopPlay();
                return;
            }



            if(type.equals("msg-time-act"))
            {
                msgView.Act2(msg);
            }

            if(type.equals("msg-time")){

                msgView.MsgTime(msg);
            }
            if(type.equals("msg-reply")) {
                log(msg);
                msgView.Reply(msg);
            }





            // Peer-scoped types act only when their uid equals the current peer. This keeps events
            // for other chats from touching this list.
            if(type.equals("refresh") && obj.getString("uid").equals(uid2)) {

                hideInputting();

                listview.Refresh();
                msgView.getReplyFile();
            }

            if(type.equals("read") && obj.getString("uid").equals(uid2)) {
                String id=obj.getString("id");
                listview.setJsonByID(id,"read","yes");
            }

            if(type.equals("back") && obj.getString("uid").equals(uid2)) {
                String id=obj.getString("id");

                listview.delJsonByID(id);
            }





            // "inputting", "speaking" and "listening" come from this device and are published to
            // the peer. The "show-" variants come from the peer and change the title label.
            if(type.equals("inputting"))
                Inputting();

            if(type.equals("show-inputting") && obj.getString("uid").equals(uid2)) {
                showInputting();
            }

            if(type.equals("speaking"))
                Speaking();

            if(type.equals("show-speaking")  && obj.getString("uid").equals(uid2)) {
                showSpeaking();
            }

            if(type.equals("listening"))
                Listening();

            if(type.equals("show-listening")  && obj.getString("uid").equals(uid2)) {
                showListening();
            }



        } catch (JSONException e) {

        }



    }

    @Override
    public void onStart() {

        // Restores the static peer id first, because every call below, and the helpers that read
        // uid2, depend on it.
        uid2=ownUid2;

        adapter.RefreshSize();

        // Restores the draft saved for this peer by onPause or onDestroy.
        String content=cs.get(uid2);

        if(content!=null && !content.equals(""))
            c_edit.setText(content);

        listview.Refresh();

        // Reloads the profile and seconds each time the screen becomes visible.
        getFile();
        msgView.Online();

        // A non-null new_msg cookie is cleared and triggers a second list refresh.
        String new_msg=user.getCookie("new_msg");

        if(listview!=null && new_msg!=null){
            user.setCookie("new_msg",null);
            listview.Refresh();
        }


        super.onStart();
    }



    /**
     * Fetches both users' nick, head, roles, black flag and price on a worker thread. FILE leads
     * to getFile2, which in turn starts the seconds fetch.
     */
    public void getFile()
    {
        log("getFile");

        Thread thread=new Thread(){

            @Override
            public void run() {

                String url=getString(R.string.server)+"msg/file.jsp?uid="+uid+"&uid2="+uid2+"&t="+System.currentTimeMillis();

                log(url);

                response = myURL.get(url);

                if (response.equals("error") ) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(FILE);
                }


            }
        };

        thread.start();

    }

    /**
     * Fans the file reply out to every helper that needs the own nick and head. A JSON error skips
     * the remaining assignments, but the reply-file load, showing the input bar and the seconds
     * fetch still run.
     */
    public void getFile2()
    {

        try {
            JSONObject obj=new JSONObject(response);

            nick=obj.getString("nick");
            nick2=obj.getString("nick2");

            msgView.nick=nick;

            String role1=obj.getString("role1");
            String role2=obj.getString("role2");

            // Reply's role1 is read by Seconds and by the menu_pic and menu_camera checks in
            // onClick.
            Reply.getInstance(context).role1=role1;
            Reply.getInstance(context).role2=role2;

            MsgTime.getInstance(context).nick=nick;

            black=obj.getString("black");
            price=obj.getString("price");
            msgView.price=price;
            msgMore.black=black;

            c_nick.setText(nick2);


            String head=obj.getString("head");
            head2=obj.getString("head2");

            Glide.with(context.getApplicationContext()).load(head2).placeholder(R.drawable.empty_circle).into(c_head);

            MsgTime.getInstance(context).head=head;
            myhead=head;
            msgView.myhead=head;
            msgUtils.myhead=head;
            msgUtils.nick=nick;
            imageUtils.myhead=head;
            imageUtils.nick=nick;
            giftUtils.nick=nick;
            giftUtils.myhead=head;

            MyLog.show("myhead:"+head);



        } catch (JSONException e) {

        }

        msgView.getReplyFile();

        input_div.setVisibility(View.VISIBLE);

        Seconds();
    }

    /**
     * Resets MsgTime's counter for this peer to 0. Every typing or status event, sent or received,
     * calls this.
     */
    public void ResetSecond()
    {
        MsgTime.getInstance(context).setSecond(uid2,0);
    }

    /**
     * Shows the peer's typing status in place of the nick for 3 s. Repeated events restart the
     * timer instead of stacking callbacks.
     */
    public void showInputting()
    {
        ResetSecond();

        c_nick.setText("正在输入");

        handler2.removeCallbacks(r);
        handler2.postDelayed(r,3000);
    }

    /**
     * Publishes a show-inputting message on the MQTT topic named by the peer id. It runs on a
     * worker thread so publishing stays off the main thread, and a JSON error drops the message
     * silently.
     */
    public void Inputting()
    {
        ResetSecond();


        Thread thread=new Thread(){

            @Override
            public void run() {

                try {
                    JSONObject json=new JSONObject();

                    json.put("uid",uid);
                    json.put("uid2",uid2);
                    json.put("sender",uid);
                    json.put("nick",nick);
                    json.put("head",myhead);
                    json.put("type","msg");
                    json.put("id","msg");
                    json.put("act","show-inputting");

                    Mqtt.getInstance(context).publish(uid2,json.toString());
                } catch (JSONException e) {

                }

            }
        };

        thread.start();
    }

    /**
     * Same payload as Inputting, with act "show-speaking".
     */
    public void Speaking()
    {
        ResetSecond();


        Thread thread=new Thread(){

            @Override
            public void run() {

                try {
                    JSONObject json=new JSONObject();

                    json.put("uid",uid);
                    json.put("uid2",uid2);
                    json.put("sender",uid);
                    json.put("nick",nick);
                    json.put("head",myhead);
                    json.put("type","msg");
                    json.put("id","msg");
                    json.put("act","show-speaking");

                    Mqtt.getInstance(context).publish(uid2,json.toString());
                } catch (JSONException e) {

                }

            }
        };

        thread.start();
    }

    public void showSpeaking()
    {
        ResetSecond();

        c_nick.setText("正在说话");

        handler2.removeCallbacks(r);
        handler2.postDelayed(r,3000);
    }

    /**
     * Same payload as Inputting, with act "show-listening".
     */
    public void Listening()
    {
        ResetSecond();


        Thread thread=new Thread(){

            @Override
            public void run() {

                try {
                    JSONObject json=new JSONObject();

                    json.put("uid",uid);
                    json.put("uid2",uid2);
                    json.put("sender",uid);
                    json.put("nick",nick);
                    json.put("head",myhead);
                    json.put("type","msg");
                    json.put("id","msg");
                    json.put("act","show-listening");

                    Mqtt.getInstance(context).publish(uid2,json.toString());
                } catch (JSONException e) {

                }

            }
        };

        thread.start();
    }

    public void showListening()
    {
        ResetSecond();

        c_nick.setText("正在听语音");

        handler2.removeCallbacks(r);
        handler2.postDelayed(r,3000);
    }


    /**
     * Puts the peer nick back in the title. It is called by r and on a peer refresh.
     */
    public void hideInputting()
    {
        c_nick.setText(nick2);
    }


    @Override
    protected void onStop() {
        super.onStop();


        // Stops the online status that onStart begins through msgView.Online.
        msgView.StopOnline();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        msgView.StopOnline();

        VoicePlayer.getInstance(context).stop();

        String msg=c_edit.getText().toString();


        // The draft is keyed by ownUid2, not by the static uid2, which may already belong to
        // another chat screen.
        if(!msg.equals(""))
            cs.put(ownUid2,msg);
        else
            cs.remove(ownUid2);

    }

    @Override
    protected void onPause() {
        super.onPause();

        String msg=c_edit.getText().toString();


        if(!msg.equals(""))
            cs.put(ownUid2,msg);
        else
            cs.remove(ownUid2);

    }

    public void log(String msg)
    {
        Log.e("--","msg-"+msg);
    }


    /**
     * Called after every text change and when returning from voice mode. A non-empty box swaps the
     * add button for send, and an empty one does the reverse. While typing, an inputting notice is
     * published whenever second is even.
     */
    public void CheckEdit()
    {
        String content=c_edit.getText().toString();

        if(!content.equals("")) {
            if ((second % 2) == 0)
                Inputting();
        }

        if(!content.equals("")){
            msg_send.setVisibility(View.VISIBLE);
            msg_add.setVisibility(View.GONE);
        }

        if(content.equals("")){
            msg_send.setVisibility(View.GONE);
            msg_add.setVisibility(View.VISIBLE);
        }


    }


    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable edit) {

            CheckEdit();

        }
    }

    public void User()
    {
        Intent intent=new Intent(context, UserActivity.class);
        Bundle bundle=new Bundle();

        bundle.putString("uid",uid2);
        intent.putExtras(bundle);
        context.startActivity(intent);
        overridePendingTransition( R.anim.activity_open_enter, R.anim.activity_open_exit);
    }


    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.0 gives 20.0 + 0.5 = 20.5,
     * which truncates to 20.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    public String refer="";
    View refer_div;


    /**
     * Shows a quote bar for a message being replied to and registers it with MsgSend as the reply
     * reference. Content arrives URL-encoded and is decoded as UTF-8 before both uses. After
     * filling the bar, it focuses the edit box and asks for the soft keyboard.
     */
    public void showRefer(JSONObject obj)
    {
        TextView nick=(TextView)findViewById(R.id.c_refer_nick);
        TextView content=(TextView)findViewById(R.id.c_refer_text);
        ImageView img=(ImageView) findViewById(R.id.c_refer_img);


        try {
            String _nick=obj.getString("nick");
            String type=obj.getString("type");
            String _content= URLDecoder.decode(obj.getString("content"),"UTF-8");
            String id=obj.getString("id");


            JSONObject json=new JSONObject();

            json.put("type",type);
            json.put("nick",_nick);
            json.put("content",_content);
            json.put("id",id);

            MsgSend.getInstance(context).setRefer(json.toString());

            nick.setText(_nick+":");

            refer_div.setVisibility(View.VISIBLE);



            if(type.equals("image")) {
                img.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);

                // Swaps "large" for "small" in the image URL before loading it into the small
                // quote thumbnail.
                _content=_content.replaceAll("large","small");

                Glide.with(context.getApplicationContext()).load(_content).dontAnimate().into(img);
            }

            if(type.equals("text")){
                img.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);

                content.setText(_content);
            }

            if(type.equals("voice")){
                img.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);

                // The voice length is read from the text after '?'. A content ending in "?12"
                // shows 12'', and one with no '?' shows 0''.
                int pos=_content.indexOf("?");

                String len="0";
                if(pos!=-1)
                    len=_content.substring(pos+1);

                img.setImageResource(R.drawable.msg_refer_voice);
                content.setText(len+"''");
            }


        } catch (JSONException e) {
            Alert.show(context,e.toString());
        } catch (UnsupportedEncodingException e) {

        }

        c_edit.requestFocus();

        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(c_edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the quote both on screen and in MsgSend, so the next send carries no reference.
     */
    public void CloseRefer()
    {
        refer="";
        refer_div.setVisibility(View.GONE);
        MsgSend.getInstance(context).setRefer("");
    }




    public void onClick(View view) {

        // Read once per click. It is used by the pic and camera branches below.
        String pay_mode= Reply.getInstance(context).pay_mode;

        switch (view.getId()){
            case R.id.title_back:
                finish();
                break;

            case R.id.back:
                finish();
                break;

            case R.id.c_head:
                User();
                break;

            case R.id.menu_phrase:{
                phraseDialog.show();
                keyBox.Close();
                break;
            }

            case R.id.menu_gift:{

                keyBox.Close();

                final GiftsDialog giftsDialog=new GiftsDialog(context,uid2);

                GiftsDialog.GiftListener listener=new GiftsDialog.GiftListener() {
                    @Override
                    public void Select(String uid, String id, String money, String name) {

                        giftUtils.show(giftsDialog,uid,id,money,name);
                    }
                };

                giftsDialog.setListener(listener);

                giftsDialog.msgUtils=msgUtils;

                giftsDialog.show();

                break;
            }

            case R.id.menu_pic:

                // These four conditions cover bill, free and pay modes plus the angel role. Any
                // other mode falls through to break without opening the picker.
                if(pay_mode.equals("bill") || Reply.getInstance(context).role1.equals("angel") || pay_mode.equals("free") || pay_mode.equals("pay")
                ) {
                    photoPermission.checkPermissions();
                    keyBox.Close();
                    return;
                }

                if(pay_mode.equals("free")){

                }

                if(pay_mode.equals("pay")){

                }

                break;

            case R.id.menu_camera:

                if(pay_mode.equals("bill") || Reply.getInstance(context).role1.equals("angel") || pay_mode.equals("free")
                        || pay_mode.equals("pay")
                        ) {

                    cameraUtils.get();
                    keyBox.Close();
                    return;
                }

                if(pay_mode.equals("free")){

                }

                if(pay_mode.equals("pay")){

                }

                break;


            case R.id.voice_btn:
            {
                // Toggles between text and voice input. Going back to text calls CheckEdit so the
                // send or add button matches the current draft.
                if(text_div.isShown()){
                    text_div.setVisibility(View.GONE);
                    emoji_div.setVisibility(View.GONE);
                    voice_div.setVisibility(View.VISIBLE);

                    voice_btn.setImageResource(R.drawable.msg_keyboard);
                    msg_send.setVisibility(View.GONE);
                    msg_add.setVisibility(View.VISIBLE);
                }else{
                    text_div.setVisibility(View.VISIBLE);
                    emoji_div.setVisibility(View.GONE);
                    voice_div.setVisibility(View.GONE);

                    emoji_btn.setImageResource(R.drawable.msg_emoji);
                    voice_btn.setImageResource(R.drawable.msg_voice);

                    CheckEdit();
                }

                keyBox.Close();
                break;
            }

            case R.id.more:
            {
                View btn=findViewById(R.id.more);
                msgMore.More(btn);
                break;
            }

            case R.id.refer_del:
                CloseRefer();
                break;

            case R.id.msg_send:
                send();
                break;

            case R.id.menu_call:
            case R.id.btn_call:
                MenuCall();
                break;

            case R.id.c_btn:
                msgView.Click(view);

                break;

            default:
                break;
        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // keyBox needs the list height, which is only known after layout. It is updated on each
        // focus change.
        keyBox.setMax(listview.getHeight());
    }



    /**
     * Opens the call dialog. voice_act is set before the login check so that a later permission
     * grant is read as a call. A uid of "0" stops here with a login toast.
     */
    public void MenuCall()
    {
        keyBox.Close();
        voice_act="call";


        if(uid.equals("0"))
        {
            MyToast.show2(context,"请您先登录");
            return;
        }

        callDialog=new CallDialog(context,uid2);

        callDialog.SetCallListener(new CallDialog.CallDialogListener() {

            @Override
            public void call() {
                // The call is placed only after ChatPermission reports success through
                // permissionListener.start.
                chatPermission.Check();
            }

        }) ;

        callDialog.show();

    }

    CallDialog callDialog=null;


    /**
     * Permission callback shared by calls and voice recording. It dials only when voice_act is
     * "call" and a CallDialog exists, and otherwise shows a failure alert.
     */
    private ChatPermission.PermissionListener permissionListener=new ChatPermission.PermissionListener() {

        @Override
        public void start() {

            if(voice_act.equals("call")){

                if(callDialog==null)
                    Alert.show(context,"呼叫失败 请重试");
                else
                    callDialog.Call(true);

            }
        }
    };

    @Override
    public void onBackPressed() {
        // Lets keyBox consume back first, for example to close an open panel. The screen closes
        // only when it does not.
        if (keyBox!=null && !keyBox.interceptBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 are routed to the chat, photo and camera permission helpers
        // respectively.
        if(requestCode==1)
            chatPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if(requestCode==2)
            photoPermission.onRequestPermissionsResult(requestCode,permissions,grantResults);

        if(requestCode==3)
            cameraUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 102:
                // Code 102 is the PhotosActivity request started after photo permission. Result
                // code 9 carries the chosen Album under "album", which is sent as images.
                if(resultCode==9) {
                    Bundle extra = data.getExtras();
                    Album album = (Album) extra.get("album");

                    imageUtils.sendAlbum(album);

                }

                break;

            case 105:
                // For code 105 with RESULT_OK, cameraUtils reads the captured picture.
                if (resultCode == Activity.RESULT_OK) {
                    cameraUtils.getBmp();
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
