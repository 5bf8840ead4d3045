/*
 * Builds a notification message and publishes it over MQTT on the recipient's `uid2` topic.
 * `send()` maps the message type to summary text and an action, URL-encodes the content, then on a
 * worker thread assembles a single-quoted JSON-like string and publishes it through the `Mqtt`
 * singleton. `content2`, `act` and `push` are fields of the shared instance, so each call
 * overwrites them.
 */
package com.ralvatia;

import android.content.Context;

import com.calnozo.Mqtt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tools.MyLog;

public class Notify {
	final static int Notify=1;
	private static Notify instance;
	
    Context context;
    
    String response="";
    String content2="";
    String act="";
    boolean push=true;
	
    public Notify(Context context){
		this.context=context;
	}
	
	public static Notify getInstance(Context context){
		if(instance==null){
			synchronized(Notify.class){
				instance=new Notify(context);
			}
		}
		return instance;
	}
	
	//--------------------------------------------------
	public void send(final String uid,final String uid2,final String nick,final String head,String type,final String content,
															final String data,final String time){
		// `push` is reset on every call; only the "visit" type turns it off.
		push=true;
		content2=content;
		// Gift, voice and image messages carry a fixed label instead of their content.
		if(type.equals("gift")){
			content2="[礼物]";
		}
		if(type.equals("voice")){
			content2="[语音]";
		}
		if(type.equals("image")){
			content2="[图片]";
		}
		// A type matching none of these branches keeps the `act` left by the previous call.
		if(type.equals("gift") || type.equals("voice") || type.equals("image")
				|| type.equals("text") || type.equals("chat")){
			act="msg";
		}
		if(type.equals("visit")){
			act="visit";
			push=false;;
		}
		if(type.equals("talk")){
			act="talk";
		}
		try {
			// Content is URL-encoded as UTF-8, while nick and head are passed through
			// `MqttUtils.esc` instead.
			content2=URLEncoder.encode(content2, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		// Final copies are captured by the thread, so a later call that rewrites the fields does
		// not change this message.
		final String content3=content2;
		final String act2=act;
		
		new Thread() {
			public void run(){

				String text="{'uid':'"+uid+"',";
				text=text+"'uid2':'"+uid2+"',";
				text=text+"'sender':'"+uid+"',";
				// `String.valueOf` turns a null nick or head into the text "null".
				text=text+"'nick':'"+MqttUtils.esc(String.valueOf(nick))+"',";
				text=text+"'head':'"+MqttUtils.esc(String.valueOf(head))+"',";
				text=text+"'content':'"+content3+"',";
				text=text+"'type':'msg',";     //msg-type
				text=text+"'act':'"+act2+"',";     //msg-act
				text=text+"'data':'"+data+"',";     //msg-data
				text=text+"'id':'"+time+"'";     //msg-id
				text=text+"}";

				MyLog.show("visit:"+text);
				// Published on the recipient's `uid2` topic.
				Mqtt.getInstance(context).publish(uid2,text);
				MyLog.show("send:"+uid2+"--"+text);
			}
		}.start();
	}

	

}
