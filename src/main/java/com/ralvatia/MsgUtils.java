/*
 * Builds outgoing chat messages for one conversation, adds each to the message list, and hands it
 * to MsgSend. Text goes straight from the edit box to the list and then to the server. A voice
 * recording is first uploaded through YunUpload, then checked by a server request on a background
 * thread, and only then sent. Every message takes its id from the shared msg_id field, which the
 * list row and the send request both read, so an id must be created before the row is added.
 * Background results are stored in the response fields and passed to the main thread through the
 * Handler, whose message codes pick the parsing method.
 */
package com.ralvatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import oss.YunUpload;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class MsgUtils {

    Context   context;

    public  String       nick;
    public  MsgView      msgView;
    public  MsgListView  listview;
    public  MqttUtils mqttUtils;


    EditText  edit;

    String    uid;
    String    sid;
    String    uid2;

    /**
     * Id of the message being built. CreateMsgId, CreateMsgIdStart, the four-argument
     * AddToListView and upload_voice2 all overwrite it, and send reads whichever value was set
     * last.
     */
    String    msg_id;
    String    content2;
    /**
     * Written by the voice_check thread and parsed by voice_check2 on the main thread. response2
     * is parsed by amr2.
     */
    String    response = "";
    String    response2 = "";

     public String    myhead = ""; // 我的头像，加上路径

    public String domain_msg = "";

    int cur = 0;

    /**
     * Handler message codes: CHECK routes to voice_check2, AMR routes to amr2, and -1 means a
     * network error.
     */
    static final   int SEND        = 1;
    static final   int FAIL        = 2;
    static final   int AMR         = 3;
    static final   int CHECK       = 4;
    User     user;
    MsgActivity  msgActivity;

    public MsgUtils(Context context,String uid2,MsgActivity msgActivity) {
        this.context = context;
        this.msgActivity=msgActivity;
        this.user = new User(context);
        this.uid = user.getUID2();
        this.sid = user.getSID2();
        this.uid2=uid2;

    }



    public void initView(EditText  edit) {
        this.edit = edit;
    }

    public void sendText() {
        // 发文字
        String text = edit.getText().toString();
        // An empty input returns before the box is cleared or an id is taken, so no blank row is
        // added.
        if(text.equals("")) return;

        edit.setText("");
        // The id must exist first, because AddToListView and send both read msg_id.
        CreateMsgId();
        AddToListView("text", text);
        send("text", text);
    }

    public void send(final String msg_type, final String msg_content) {

        // 发消息给服务器
        MsgSend.SendListener sendListener=new MsgSend.SendListener() {
            @Override
            public void send2(String result) {
                msgActivity.CloseRefer();
                String state2="";
                String time="";
                String id2="";
                String i="";
                // If parsing fails, the fields stay as empty strings, so the equals checks below
                // do not throw.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    state2 = jsonObject.getString("state");

                    time    = jsonObject.getString("remark");
                    id2 = jsonObject.getString("id");
                    i   = jsonObject.getString("i");

                } catch (JSONException e2) {
                }
                // The row is found by the id echoed back by the server, then its "id" is replaced
                // with the server's "i". That is why the time update at the end looks the row up
                // by i.
                listview.setJsonByID(id2, "state", state2);
                listview.setJsonByID(id2, "i", i);
                listview.setJsonByID(id2,"id",i);
                MyLog.show("state:"+ state2);
                // Only a successful send triggers a notification. Gift, voice, image and msg-start
                // messages are replaced by a placeholder label, so the notification does not carry
                // their raw content.
                if (state2.equals("ok")) {

                    content2 = msg_content;
                    if (msg_type.equals("gift")) {
                        content2 = "[礼物]";
                    }
                    if (msg_type.equals("voice")) {
                        content2 = "[语音]";
                    }
                    if (msg_type.equals("image")) {
                        content2 = "[图片]";
                    }

                    // 对话开始消息
                    if (content2.indexOf("msg-start")!=-1) {

                        content2 = "[对话开始]";
                    }


                    // busy2 为 no 时调用推送
                    if (msgView.busy2.equals("no")) {


                        String act="com.ralvatia.MsgActivity";
                        // The notification target is the activity class name with this user's uid
                        // as a query parameter.
                        act=act+"?uid="+MsgUtils.this.uid;


                        Notify.getInstance(context).send( MsgUtils.this.uid,
                                MsgUtils.this.uid2,
                                MsgUtils.this.nick,
                                MsgUtils.this.myhead,
                                msg_type,
                                MsgUtils.this.content2,
                                act,
                                i
                        );
                    }
                }
                if(!time.equals(""))   {                  listview.setJsonByID(i, "time", time);        }
            }
        };


        // A non-empty content description on the edit box is wrapped into a quoted feed string on
        // MsgSend before the message is queued.
        if( edit!=null&&edit.getContentDescription()!=null&&!edit.getContentDescription().equals("")){
            MsgSend.getInstance(context).feed="{'id':'','img':'','type':'free','text':'"+
                    edit.getContentDescription().toString()
                    +"'}";



        }
        // 发送消息
        MsgSend.getInstance(context).add(sid,uid,uid2,msg_type,msg_content,msg_id,sendListener,listview);
    }

    // 语音上传完成
    YunUpload.Listener listener = new YunUpload.Listener() {

        @Override
        public void fail() {
            MyToast.show(context,"发布失败");
        }

        @Override
        public void success(final String voice) {

            // 去服务器审核语音
            voice_check(voice);




        }
    };

    public void voice_check(final String voice) {

        final String url=context.getString(R.string.server)+"oss/check.voice.jsp?uid=" + uid+ "&voice=" + voice+ "&type=msg";

        Log.e("-","voice-check:"+url);
        new Thread() {
            // The blocking request runs off the main thread. The reply goes through the handler
            // because voice_check2 updates list views.
            public void run() {
                response = myURL.get(url);

                // The literal "error" is treated as a network failure, which leads to
                // user.NetError.
                if (response.equals("error")) {
                    handler.sendEmptyMessage(-1);
                } else {
                    handler.sendEmptyMessage(CHECK);
                }

            }
        }.start();
    }

    public void voice_check2() {
        // 服务器审核语音回调
        try {
            JSONObject jsonObject = new JSONObject(response);
            String id=jsonObject.getString("id");
            String code=   jsonObject.getString("code");
            String msg=   jsonObject.getString("msg");

            // On "ok", id is the uploaded key and is passed on for sending. Otherwise the key's
            // second dash part is the message id: "u-1700-5.wav" gives row "1700", which shows msg
            // in its time field with state limit.
            if(code.equals("ok")){
                upload_voice2(id);
            }else {
                //  审核失败,设置 limit
                id=id.split("-")[1];
                listview.setJsonByID(id, "time", msg);
                listview.setJsonByID(id, "state","limit");

                return;
            }

        } catch (JSONException e1) {
            MyToast.show(context,"发布失败");
        }



    }


    public void upload_voice(String local, int second) {

        // 上传语音
        if (second < 2) {
            MyToast.show(context, "说话声音太短");
            return;
        }

        CreateMsgId();
        // The row's content is the local path plus "?" and the seconds, for example "/a.wav?5".
        AddToListView("voice", local + "?" + second);

        new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // upload_voice2 and voice_check2 read the message id and seconds from split positions 1
        // and 2 of this key. A dash inside uid or msg_id would shift those positions.
        String oss = uid + "-" + msg_id + "-" + second + ".wav";
        YunUpload.getInstance(context).upload(oss, local, listener);

    }

    public void upload_voice2(String oss) {
        // 语音审核通过后，更新内容并发送

        String[] temp = oss.split("-");
        // For "7-123-5.wav", msg_id becomes "123" and content becomes "7-123-5.wav?5".
        msg_id = temp[1];
        String content = oss + "?" + temp[2].replaceAll(".aac", "").replaceAll(".wav", "");
        listview.setJsonByID(msg_id, "content", content);
        send("voice", content);


    }


    /**
     * If response2 fails to parse, url and id stay empty. The url then becomes just the voice
     * prefix, and no row matches the empty id.
     */
    public void amr2() {
        // 解析语音地址与时长，更新列表并发送

        String url = "";
        String second = "";
        String id = "";

        try {
            JSONObject jsonObject = new JSONObject(response2);
            url = jsonObject.getString("url");
            second = jsonObject.getInt("second") + "";
            id = jsonObject.getString("id");

            url = url + "?" + second;
        } catch (JSONException e) {
        }

        if (url.indexOf("http") == -1) {
            // A relative address is prefixed with the voice resource string. A value containing
            // "http" is used as it is.
            url = context.getString(R.string.voice) + url;
        }

        listview.setJsonByID(id, "content", url);


        send("voice", url);



    }

    public String CreateMsgId() {
        msg_id = MsgTools.getInstance(context).getMsgID();
        return msg_id;
    }

    public String CreateMsgIdStart() {
        // The next id is one past the current one, for example "1000" gives "1001". A non-numeric
        // id throws NumberFormatException.
        long msgid2=Long.parseLong(MsgTools.getInstance(context).getMsgID())+1;
        msg_id =  msgid2+"";
        return msg_id;
    }

    public void  AddToListView(String msg_id,String msg_type, String msg_content,String state){

        // 把消息放入 listview
        this.msg_id=msg_id;
        AddToListView(msg_type, msg_content,state);


    }

    /**
     * Builds the row as a single-quoted JSON-like string. content and refer are URL-encoded and
     * nick and head are escaped, so quotes in them cannot break the structure. Returns the id used
     * for the row.
     */
    public String AddToListView(String msg_type, String msg_content,String state) {

        // 把消息放入 listview

        String refer = MsgSend.getInstance(context).refer ;

        try {
            msg_content = URLEncoder.encode(msg_content, "UTF-8");
            refer       = URLEncoder.encode(refer, "UTF-8");

        } catch (UnsupportedEncodingException e) {
        }


        // The box is cleared here too, so voice messages added to the list also clear any typed
        // text.
        edit.setText("");


        String json = "";
        String view_type = "";

        view_type = msg_type + "_out";


        // id , type , uid2 , uid, content,  role,sender
        MyLog.show("myhead5"+myhead);
        // i starts at '0', and time stays empty until the send listener fills them from the server
        // reply.
        json = "{'i':'0','uid':'" + this.uid + "',";
        json = json + "'uid2':'" + uid2 + "',";

        json = json + "'nick':'" + MqttUtils.esc(String.valueOf(this.nick)) + "',";


        json = json + "'sender':'" + uid + "',";
        json = json + "'head':'" + MqttUtils.esc(String.valueOf(this.myhead)) + "',";

        json = json + "'type':'" + msg_type + "',";
        json = json + "'role':'out'" + ",";
        json = json + "'item_view_type':'" + view_type + "',";


        json = json + "'content':'" + msg_content + "',";
        json = json + "'refer':'" + refer + "',";


        json = json + "'id':'" + msg_id + "',";

        json = json + "'state':'" + state + "',";
        json = json + "'read':'no',";

        json = json + "'image_state':'0',";

        json = json + "'check':'hide',";

        json = json + "'time':'',";
        json = json + "'time2':''";
        json = json + "}";

        MyLog.show(json);
        listview.addJson(json);

        return msg_id;

    }


    public void  AddToListView(String msg_type, String msg_content){
        // The "loading" state stays until the send listener overwrites it with the server's state.
        AddToListView(msg_type, msg_content,"loading");
    }




    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the handler, so these methods can touch the list
            // view.
            switch (msg.what) {

                case -1:
                    // 网络连接错误
                    user.NetError();
                    break;
                case MsgUtils.AMR:
                    amr2();
                    break;
                case MsgUtils.CHECK:
                    voice_check2();
                    break;

            }

        }
    };

}
