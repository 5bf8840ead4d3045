/*
 * Handles the actions on the reply rows of a talk thread, working on the JSONObject list held by
 * the TalkAdapter it is given. A long press opens a menu whose entries depend on whether the reply
 * is the current user's or the current user id is one of three fixed ids. The menu choices copy
 * text, open the report or picture screens, reload the full text, or delete after confirmation.
 * Deletes and text loads run on worker threads that store the reply in the shared response field
 * and signal the handler, which then edits the adapter list. Praise toggles a like locally at once
 * and sends it in the background without reading the reply.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dialog.ListDialog;
import com.dialog.MsgDialog;
import com.player.YunPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class TalkAnswer {
	Context context;
	TalkAdapter adapter;
	User user;
	public ArrayList array;
	/**
	 * The row index comes from the view's content description, so each row view must carry its
	 * position there as a number; a non-numeric value throws NumberFormatException.
	 */
	View.OnLongClickListener long_click = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			int p = Integer.parseInt(view.getContentDescription().toString());
			TalkAnswer.this.array = TalkAnswer.this.adapter.array;
			TalkAnswer.this.Menu(p);
			return true;
		}
	};
	//uid,nick,reply_id,talk_id,content,answer_id
	String uid="";
	/**
	 * These fields hold the reply picked most recently by Menu, del_click or Praise; later
	 * callbacks and worker threads read whatever was written last.
	 */
	String nick="";
	String talk_id="";
	String answer_id="";
	String reply_id="";
	String content="";
	String report="";//举报所用的json
	/**
	 * Filled from getUID2 and compared against row uids and the three fixed ids in Menu.
	 */
	String myuid;
	
	//点击删除
	public View.OnClickListener del_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Fills talk_id and answer_id before WantDel so the delete thread sends this row's
			// ids; a missing key is swallowed and the earlier values stay.
			int p = Integer.valueOf(view.getContentDescription().toString());
			try{
				JSONObject json = TalkAnswer.this.adapter.array.get(p);
				TalkAnswer.this.talk_id = json.getString("talk_id");
				TalkAnswer.this.answer_id = json.getString("answer_id");
			}catch(JSONException e){}
			TalkAnswer.this.WantDel(p,"delete");
		}
	};
	
    /**
     * sid comes from getSID2 and is later compared with "0" in praise_click to decide whether to
     * send a praise or start login.
     */
    public TalkAnswer(Context context,TalkAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        this.user = new User(context);
        this.myuid = this.user.getUID2();
        this.sid = this.user.getSID2();
        this.userUtils = new UserUtils(context, "");
    }
    public void LongClick(int p){
		this.array = this.adapter.array;
		this.Menu(p);
	}
	
	/**
	 * Copies the row into the shared fields first, because the dialog callback runs later and
	 * reads them instead of the row. content is URL-decoded here, so "a%20b" becomes "a b".
	 */
	public void Menu(final int p){
		try{
			JSONObject json = (JSONObject)this.array.get(p);
			uid = json.getString("uid");
			nick = json.getString("nick");
			talk_id = json.getString("talk_id");
			answer_id = json.getString("answer_id");
			content = json.getString("content");content = URLDecoder.decode(content,"UTF-8");
			this.report = json.toString();
		}catch( JSONException|UnsupportedEncodingException e){}
		String my_menu = "[" +
		"{'id':'copy','value':'复制'},"  + 
      	"{'id':'report','value':'举报'}"  +
		"]";
		// A uid prefixed with "-" also counts as the user's own, so both "42" and "-42" match a
		// myuid of "42".
		if( uid.equals(this.myuid) || uid.equals("-"+this.myuid) ){
			my_menu = "[" +
				"{'id':'text','value':'查看文字'},"  + 
				"{'id':'copy','value':'复制'},"  + 
		      	"{'id':'delete','value':'删除'}"  +
				"]";
		}
		// This check comes last, so for these three ids it replaces either earlier menu and adds
		// the picture and full-delete entries.
		if( myuid.equals("1001") || myuid.equals("1000") || myuid.equals("1002") ){
			my_menu = "[" +
				"{'id':'text','value':'查看文字'},"  + 
				"{'id':'pic','value':'配图'},"  + 
				"{'id':'copy','value':'复制'},"  + 
		      	"{'id':'delete','value':'删除'}," +
		      	"{'id':'clear','value':'彻底删除'}" +
				"]";
		}
		final ListDialog dialog = new ListDialog(this.context);
		dialog.show();
		dialog.listener = new ListDialog.ListDialogListener() {
			// value is the 'id' of the chosen entry, and each id is tested on its own.
			public void Select(String value,String str){
				dialog.dismiss();
				if( value.equals("copy") ){
					TalkAnswer.this.Copy(TalkAnswer.this.content);
				}
				//点击删除
				if( value.equals("delete") ){
					TalkAnswer.this.WantDel(p,value);
				}
				//点击彻底删除
				if( value.equals("clear") ){
					TalkAnswer.this.WantDel(p,value);
				}
				if( value.equals("text") ){
					TalkAnswer.this.Text(p);
				}
				if( value.equals("report") ){
					Intent intent = new Intent(TalkAnswer.this.context, ReportActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("uid", TalkAnswer.this.uid);
					bundle.putString("remark", TalkAnswer.this.report);
					intent.putExtras(bundle);
					TalkAnswer.this.context.startActivity(intent);
					((Activity) TalkAnswer.this.context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
				if( value.equals("pic") ){
					Intent intent = new Intent(TalkAnswer.this.context, PicTextActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("text", TalkAnswer.this.content);
					bundle.putString("type", "answer");
					bundle.putString("id", TalkAnswer.this.answer_id);
			 		intent.putExtras(bundle);
					TalkAnswer.this.context.startActivity(intent);
					((Activity) TalkAnswer.this.context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

				}
			}	
		};
		dialog.setTitle("none");
		JSONArray menu = new JSONArray();
		try {
			// The menu strings use single quotes, which the org.json parser accepts; if parsing
			// threw, the dialog would get the empty array made above.
			menu = new JSONArray(my_menu);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dialog.SetJSON(menu);
	}
	
	/**
	 * Uses the row's "id" key rather than answer_id, and passes the row index so the server reply
	 * can say which row to update.
	 */
	public void Text(int p){
		try{
			JSONObject json = this.adapter.array.get(p);
			String id = json.getString("id");
			this.ViewText(id,p);
		}catch(JSONException e){}
	}
	/**ViewText*/
	public void ViewText(final String id,final int position){
		
		new Thread(){
			public void run(){
				// t carries the current time in milliseconds, so no two requests share a URL.
				String address=TalkAnswer.this.context.getString(R.string.server)+"talk/answer.text.jsp?id="+id+"&position="+position+"&t="+System.currentTimeMillis();
			    MyLog.show(address);
			    // response is written before the message is sent, so ViewText2 finds it set when
			    // the handler runs.
			    TalkAnswer.this.response = myURL.get(address);
			    if( TalkAnswer.this.response.equals("error") ){
			    	TalkAnswer.this.handler.sendEmptyMessage(-1);
			    }else{
			    	TalkAnswer.this.handler.sendEmptyMessage(TEXT);
			    }		
			}
		}.start();
		   
	}
	
	/**
	 * Takes the row index from the position echoed in the server reply, URL-decodes the returned
	 * content and writes it into that row before redrawing.
	 */
	public void ViewText2(){
		try{
			JSONObject json = new JSONObject(this.response);
			int position = Integer.parseInt(json.getString("position"));
			String content = json.getString("content");
			content = URLDecoder.decode(content,"UTF-8");
			this.adapter.array.get(position).put("content", content);
			this.adapter.notifyDataSetChanged();
		}catch(JSONException|UnsupportedEncodingException e){}
	}
	
	/**
	 * Puts plain text on the system clipboard and confirms with a toast.
	 */
	public void Copy(String text){
		ClipboardManager cmb = (ClipboardManager)TalkAnswer.this.context.getSystemService(Context.CLIPBOARD_SERVICE); 
        cmb.setText(text); 
        MyToast.show(TalkAnswer.this.context, "复制成功");
	}
	/**
	 * Both "delete" and "clear" pass through this confirmation; on "ok" the request starts and the
	 * YunPlayer singleton is told to stop.
	 */
	public void WantDel(final int p,final String act){
		MsgDialog myDialog = new MsgDialog(context, "温馨提示", "确定要删除此条回复吗", "", "取消", "确定");
		myDialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String button) {
				if (button.equals("ok")) {
					TalkAnswer.this.Del(p,act);
					YunPlayer player = YunPlayer.getInstance(TalkAnswer.this.context);
					player.Stop();
				}
			}
		};
		myDialog.show();
	}
	/**
	 * The index is kept in the field p because Del2 removes that row only after the server
	 * replies.
	 */
	public void Del(int p,String act){
		this.p = p;
		this.new Thread1(act);
	}
	
	int p=0;
	String response="";
	/******************************************线程*************************************/
	 class Thread1 extends Thread {
	
		public String act = "";
	    /**
	     * The constructor starts the thread itself, so creating it with new is enough to send the
	     * request.
	     */
	    public Thread1(String act) {
	        this.act = act;
	    	this.start();
	    }
			    
	    /**
	     * Reads talk_id and answer_id from the outer object when it runs; act tells the server
	     * whether this is a "delete" or a "clear".
	     */
	    public void run(){
	    	String address=context.getString(R.string.server)+"talk/answer.del.jsp"
	    		+"?answer_id="+answer_id+"&talk_id="+talk_id+"&act="+this.act+"&t="+System.currentTimeMillis();
	    	MyLog.show(address);
	    	response = myURL.get(address);
	    	if( response.equals("error") ){
	    		handler.sendEmptyMessage(-1);
	    	}else{
	    		handler.sendEmptyMessage(DEL);
	    	}		
	    }
    };
    /**********************************************************************************************/
	static final int DEL = 1;
	static final int TEXT = 2;
	/**
	 * Messages run on the Looper of the thread that built this TalkAnswer; only DEL and TEXT have
	 * cases, so the -1 sent on a network error has no effect here.
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case DEL:
				Del2();
				break;
			case TEXT:
				ViewText2();
				break;
			}
		}
	};
	
	/**
	 * Expects JSON with code and msg; on "ok" the row at the saved index p is removed and the
	 * talk's reply count is lowered by one, otherwise msg is shown in a dialog.
	 */
	public void Del2(){
		MyLog.show(response);
		try {
			JSONObject json;
			
			    json = new JSONObject(response);
				String code = json.getString("code");
				String msg = json.getString("msg");
				if( code.equals("ok") ){
					this.adapter.array.remove(p);
					this.adapter.notifyDataSetChanged();
					//改变回复数量
					this.adapter.TalkActivity.ChangeReplyNum(-1);
				}else{
					Alert.show(context, msg);
				}
		} catch (JSONException e) {}
		
	}
	
	/**
	 * Any URL without "http" anywhere gets the image server prefix, so "u/7.png" becomes the
	 * R.string.img value followed by "u/7.png"; full URLs are used as given.
	 */
	public void showHead(ImageView head_view,String imgurl){
        String img=context.getString(R.string.img);
        String imgUrl="";
		int i=imgurl.indexOf("http");
		if( i == -1){
			imgUrl=img + imgurl;
		}else{
			imgUrl=imgurl;
		}
        Glide.with(context.getApplicationContext())
        	.load(imgUrl)
        	.placeholder( R.drawable.empty_circle)
        	.into(head_view);
	}
	
	/**
	 * Edits the row in place; the list is not redrawn here.
	 */
	public void ChangeJSON(int id,String key,String value){
		try {
			JSONObject json = this.adapter.array.get(id);
			json.put(key, value);
		} catch (JSONException e) {}
	}
	
	/**
	 * Clamps at zero: with reply_num 1 and n -3, the sum -2 is stored as 0.
	 */
	public void ChangeReplyNum(int id,int n){
		try {
			JSONObject json = this.adapter.array.get(id);
			int reply_num = json.getInt("reply_num");
			reply_num += n;
			if( reply_num <= 0 ){
				reply_num = 0;
			}
			json.put("reply_num", reply_num);
		} catch (JSONException e) {}
	}
	
	//点赞
	UserUtils userUtils;
	String act="";
	public View.OnClickListener praise_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			String id = view.getContentDescription().toString();
			// A sid of "0" means no session, so the login flow starts instead of a praise.
			if( TalkAnswer.this.sid.equals("0") ){
				//未登录
				TalkAnswer.this.userUtils.Login();
				return;
			}
			TalkAnswer.this.Praise( Integer.parseInt(id) );
			
		}
	};
	String sid;
	String uid2 = "";//是否给uid2点赞
	String android_id="";
	String id="";
	public void Praise(int p){
		this.android_id = this.myuid;
		this.android_id = this.user.getAid();
		JSONObject json=null;
		int praise_num=0;
		try {
			json = this.adapter.array.get(p);
			this.talk_id = json.getString("talk_id");
			this.answer_id = json.getString("answer_id"); 
			praise_num = json.getInt("praise_num");
			this.id = json.getString("id");
			this.uid2 = json.getString("uid");
			this.content = json.getString("content");
			this.content = URLDecoder.decode(content,"UTF-8");
			
		} catch (JSONException|UnsupportedEncodingException e) {}
		this.act = "add";
		String PraiseData = this.adapter.praise;//点赞过的
		// adapter.praise lists praised answer ids, each followed by a comma. Prefixing a comma
		// makes ids match whole: with praise "12,7," and answer_id "7", ",12,7," contains ",7," so
		// act becomes "del", while "17" would not match.
		if( (","+PraiseData).indexOf(","+this.answer_id+",") != -1 ){
			this.act = "del";
		}
		//点赞
		if( this.act.equals("add") ){
			// New ids go to the front with a trailing comma, so "5" turns "12,7," into "5,12,7,".
			this.adapter.praise = this.answer_id + "," +this.adapter.praise;
			praise_num+=1;
			try {
				json.put("praise_num", praise_num);
			} catch (JSONException e) {}
		}else{
			//删除点赞
			this.adapter.praise = (","+this.adapter.praise).replace(","+this.answer_id+",", ",").substring(1);
			// The line above removes the id the same way the check finds it: ",12,7," with ",7,"
			// replaced by "," leaves ",12,", and dropping the first character gives "12,".
			praise_num-=1;
			try {
				json.put("praise_num", praise_num);
			} catch (JSONException e) {}
		}
		// The count and the list are redrawn before the server is told, so the screen changes
		// whatever the request returns.
		this.adapter.notifyDataSetChanged();
		this.new Thread2();
	}
	//********************************************************************************************************
	private class Thread2 extends Thread {
		/**
		 * These copies are taken when Thread2 is constructed, before start runs in the constructor
		 * body, so a later Praise call that changes the outer fields does not alter this request.
		 */
		private final String talk_id = TalkAnswer.this.talk_id;
		private final String answer_id = TalkAnswer.this.answer_id;
		private final String act = TalkAnswer.this.act;
		private final String uid2 = TalkAnswer.this.uid2;
		private final String id = TalkAnswer.this.id;
		private final String content = TalkAnswer.this.content;
		private final String android_id = TalkAnswer.this.android_id;
    	public Thread2() {
	    	this.start();
	    }
	    public void run(){
	    	
			String address=context.getString(R.string.server)+"talk/praise.jsp";
			// sid and the ids go in the query string, while content and the device aid go in the
			// POST body.
			String address2=address+"?talk_id="+this.talk_id+"&sid="+TalkAnswer.this.sid+
					"&answer_id="+this.answer_id+"&act="+this.act+
					"&uid2="+this.uid2+"&id="+this.id;
			Log.e("--",this.content);
			
			//日志中不输出sid
			Log.e("--","praise:"+address+"?talk_id="+this.talk_id+
					"&answer_id="+this.answer_id+"&act="+this.act+
					"&uid2="+this.uid2+"&id="+this.id);
			
			Map<String,String> postData=new HashMap<String, String>();
			postData.put("content", this.content);
			postData.put("aid", this.android_id);
			
			// The reply is only logged and does not touch the list.
			String response=myURL.post(address2,postData);
			Log.e("--","nihao:"+response);
	    	
	    }
	};



    
}
