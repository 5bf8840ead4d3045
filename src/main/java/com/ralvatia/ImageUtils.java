/*
 * Sends an album as chat image messages, one photo at a time. sendAlbum gives each photo a
 * consecutive message id, adds a placeholder row to listview and a notification to mqttUtils, then
 * uploads from index 0. Each upload runs on a background thread and reports through handler_upload
 * to upload2, which then calls send. The shared index cur selects the current photo. Each outcome
 * (failed upload, rejected check, failed or finished send) calls next, which moves to the
 * following photo. listview, mqttUtils, nick and myhead must be set before sendAlbum.
 */
package com.ralvatia;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bramerel.Album;
import com.bramerel.Photo;
import com.jalvinor.qingsu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Upload;
import tools.User;

public class ImageUtils{
	Activity activity;
	Context context;
	String uid,sid;
	String uid2;
	public String nick;
	public Album album;
	public MqttUtils mqttUtils;
	public MsgListView listview;
	User user;
	public ImageUtils(Context context,String uid2){
        this.context=context; 
        this.activity=(Activity)context; 
        user=new User(context);uid=user.getUID2();sid=user.getSID2(); 
        this.uid2=uid2;
    }
	
    String response="",response2="";
    public String myhead="";
    int cur=0;
    /**
     * The id of the photo at cur ties together the upload URL, progress updates and the send for
     * that photo.
     */
    public String getMsgId(){
        return album.get(cur).getMsgId();
    }
    public String CreateMsgId() { 
    	MsgTools msgTools=MsgTools.getInstance(context);
    	return msgTools.getMsgID();
    }
    
    public void sendAlbum(Album album){
    	this.album=album;
    	// Example: if CreateMsgId returns "1000" and the album holds three photos, their ids are
    	// 1000, 1001 and 1002, and each list row uses the same id as its photo.
    	long time=Integer.parseInt(CreateMsgId());
    	for(int i=0;i<album.size();i++){
    		Photo photo=album.get(i);
    		photo.setMsgId((time+i)+"");
    		AddToListView("image",photo.getPath2(),(time+i)+"");
    	}
		cur = 0;upload();
	} 
	public void upload() {	
       	final Photo photo=album.get(cur);
		final String img_path=photo.getPath();
		final double ratio = photo.ratio;
		// The upload runs off the calling thread; its results come back as messages to
		// handler_upload, on the looper of the thread that created this object.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Upload.upload_img(img_path,context.getString(R.string.server_img)+
				           "/yun.do/photo.jsp?&ratio="+ratio+"&id="+getMsgId()+"&type=msg&app=yun", handler_upload);
			}
		};
		thread.start();
	}
	
	/**
	 * Parses the upload reply. "check" is URL-decoded and its "error:" text removed, e.g.
	 * "error:too%20big" becomes "too big"; the inner catch keeps any fields read before a failure,
	 * while an unparsable reply sets check empty and is treated as a rejection.
	 */
	public void upload2(String json) {
		String check="",url="",ratio="";
		log("上传成功：" +json);
		String msg_id = getMsgId();
		JSONObject dataObject;
		try { dataObject = new JSONObject(json);
		       check=dataObject.getString("check");
			try {
		       check=URLDecoder.decode(check, "UTF-8");
		       check=check.replaceAll("error:", "");
			   url=dataObject.getString("url");
               ratio=dataObject.getString("ratio");
			}catch(JSONException|UnsupportedEncodingException e){
				// keep whatever was read so far
			}
		} catch (JSONException e1) {
			check = "";
		}
		
		// This is set before the branch, so the upload stage is marked done for rejected uploads
		// too.
		listview.setJsonByID(msg_id, "image_state", "ok");	
		if (!check.equals("ok")) {
		    listview.setJsonByID(msg_id, "time", check);
		    listview.setJsonByID(msg_id, "state", "limit");
		    next();
		}
		if (check.equals("ok")) {
			// Example: url "/p/1.jpg" and ratio "0.75" give the server_img string followed by
			// "/p/1.jpg?ratio=0.75".
			url=context.getString(R.string.server_img)+url+"?ratio="+ratio;
			listview.setJsonByID(msg_id, "content2", url);
		    send("image", url);
		}
		listview.adapter.notifyDataSetChanged();
	}
	
	/**
	 * what -2 is a failed upload, -1 a finished upload whose JSON reply is in obj, and 0 or more a
	 * progress value.
	 */
	Handler handler_upload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String msg_id = getMsgId();
			if (msg.what == -2) {
				log("上传失败："+msg.obj.toString());
               	next();
			}
			if (msg.what == -1) {
				String success = msg.obj.toString();
				upload2(success);
				Inputting();
			}
			if (msg.what >= 0) {
                String numb = "loading"+msg.what;
                log("正在上传：" + numb);
                // Only every tenth progress value (0, 10, 20, ...) posts an inputting event.
                if(msg.what%10==0){
                    Inputting();
                }
                // Example: progress 40 sets the row's image_state to "loading-40".
                listview.setJsonByID(msg_id, "image_state", "loading-"+msg.what);
                listview.adapter.notifyDataSetChanged();
			}
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				user.NetError();
			}
		}
	};
	
	/**
	 * Holds the "i" value from the latest send reply; the notification and the row updates below
	 * read it.
	 */
	String i="";
    public void send(final String type,final String content) {      
        final String inner_id=getMsgId(); 
        listview.setJsonByID(inner_id, "state", "loading");
    	listview.adapter.notifyDataSetChanged();
        MsgSend msgSend=MsgSend.getInstance(context);
        // If the reply cannot be parsed, the row is marked "limit" and the next photo starts.
        // Otherwise rows are looked up by the reply's id, not inner_id, and both the row's "i" and
        // "id" fields receive i.
        MsgSend.SendListener sendListener=new MsgSend.SendListener(){
                public void send2(String res){ 
                	String state="",remark="",id="";
			    	try {JSONObject jsonObject = new JSONObject(res);
			    	  state=jsonObject.getString("state");
			    	  remark=jsonObject.getString("remark");
			    	  id=jsonObject.getString("id");
			    	  i=jsonObject.getString("i");
			    	}catch(JSONException e){
			    	  log("发送失败："+res);
			    	  listview.setJsonByID(inner_id, "state", "limit");
			    	  next();
			    	  return;
			    	}
					if (state.equals("ok")) {
					 String url = "com.ralvatia.MsgActivity?uid=" + uid;
							Notify notify=Notify.getInstance(context);
							notify.send(uid, uid2, nick, myhead, "text", "[图片]", url, i);
					}  
			    	listview.setJsonByID(id, "state", state);
                	listview.setJsonByID(id, "read", "no");
                	listview.setJsonByID(id, "i", i);
                	listview.setJsonByID(id, "id", i);
                	// A non-empty remark replaces the row's time text.
                	if(!remark.equals("")){listview.setJsonByID(id, "time", remark);}
                	next();
                }
            };
        msgSend.add(sid, uid, uid2, type, content, inner_id,sendListener,listview);
	}
    
    public void next(){
		// Pre-increment: with three photos, cur going from 2 to 3 fails the test and the chain
		// ends without another upload.
		if((++cur)<album.size()){upload();}
	}
    
    public void log(String s){Log.e("--","image-"+s);}

    public void Inputting() {
        // Built with single quotes rather than standard JSON double quotes.
        String json="{'type':'inputting',";
        json +="'act':'inputting'"; 
        json+="}";
        EventBus.getDefault().post(json);
    }
    
    /**
     * The time argument is the message id: it becomes the row's id and the key under which the
     * notification is stored in mqttUtils. head, content and nick pass through MqttUtils.esc,
     * while uid and uid2 are inserted unchanged.
     */
    public void AddToListView(String type,String string,String time){ 
    	String json="";
    	String item_view_type=type+"_out";
        json="{'i':'0','uid':'"+uid+"',";
        json+="'uid2':'"+uid2+"',";
        json+="'sender':'"+uid+"',";
        json+="'head':'"+MqttUtils.esc(String.valueOf(myhead))+"',";
        json+="'type':'"+type+"',";
        json+="'role':'out',";
        json+="'item_view_type':'"+item_view_type+"',";
        json+="'content':'"+MqttUtils.esc(String.valueOf(string))+"',";
        json+="'id':'"+time+"',";
        json+="'state':'loading',";
        json+="'image_state':'loading',";
        json+="'read':'no',";
        json+="'check':'hide',";
        json+="'time2':'',";
        json+="'time':''";
        json+="}"; 
        String not="{'uid':'"+uid+"',";
        not+="'uid2':'"+uid2+"',";
        not+="'sender':'"+uid+"',";
        not+="'nick':'"+MqttUtils.esc(String.valueOf(nick))+"',";
        not+="'head':'"+MqttUtils.esc(String.valueOf(myhead))+"',";
        not+="'content':'[图片]',";
        not+="'type':'msg',";
        not+="'act':'notify',";
        not+="'id':'"+time+"'";
        not+="}";
        mqttUtils.addMap(time,not);
        listview.addJson(json);
    }
}
