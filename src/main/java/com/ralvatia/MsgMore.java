/*
 * Builds the options menu for the conversation with uid2 and carries out the chosen option. More
 * shows a MenuView whose entries depend on black, and the tapped label, read from the view's
 * content description, either opens another activity with uid2 or starts a confirm-then-request
 * flow. Each server request runs on a new thread and posts a code to handler, which runs on the
 * thread that built this object. After an add or remove, handler queries the blacklist state again
 * into black; after a clear, it empties listview. uid2 and listview have to be set before the
 * options that use them are chosen.
 */
package com.ralvatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.dialog.MsgDialog;
import com.dialog.MsgDialog.MsgDialogListener;
import com.my.Load;
import com.my.MenuView;
import com.jalvinor.qingsu.NoteActivity;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.TextSizeActivity;

import java.util.HashMap;
import java.util.Map;

import tools.MyToast;
import tools.User;
import tools.myURL;

public class MsgMore {
	
	/**
	 * Message codes that handler switches on; -1 signals a failed request.
	 */
	static final int BLACK_ADD = 1;
	static final int BLACK_CHECK = 2;
	static final int BLACK_DEL = 3;
	static final int CLEAR = 4;
	
	public	Context		context;
	public	Activity	activity;
	User			user;		
	
	public	MsgListView	listview;
	
	MenuView		menuView;	// 菜单控件
	public	String	uid2;	// 用户ID
	String	uid, sid;
	/**
	 * Blacklist state as returned by the check request; "no" makes More offer adding, and any
	 * other value, including null, makes it offer removal.
	 */
	public	String	black;
	
	public MsgMore(Context context) {
		this.context = context;
		this.activity = (Activity) context;
        menuView = new MenuView(context);
        // uid and sid are read once here and are not refreshed later by this class.
        user = new User(context);   
        uid = user.getUID2();
        sid = user.getSID2();
	}
	
	public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

	public void More(View parent) {
		int[] location = new int[2];      
		parent.getLocationOnScreen(location);
		// Anchors the menu to parent's size and screen position, raised by 10dp.
		menuView.setLocation(parent.getWidth(), parent.getHeight(), location[0], location[1]-dip2px(10));
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v) {
				String desc = v.getContentDescription().toString();
				// The menu closes before any action, so a label that matches none of the checks
				// below only closes it.
				menuView.close();
				if( desc.equals("消息提醒") ) {
					context.startActivity(new Intent(context, NotifyActivity.class));	
					activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
				if( desc.equals("自动回复") ) {
					context.startActivity(new Intent(context, AutoActivity.class));	
					activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
				if( desc.equals("加入黑名单") )
					BlackAsk();
				if( desc.equals("移出黑名单") )
					BlackDel();
				if( desc.equals("清空聊天记录") )
					ClearAsk();
				if( desc.equals("备注") )
					Note();
				if( desc.equals("字体大小") )
					Size();
				if( desc.equals("查找聊天记录") )
					Search();
			}
		};		
		// E.g. when black is "no" the list contains 加入黑名单; when it is null or any other value,
		// 移出黑名单 takes that place.
		if( black!=null && black.equals("no") )
			menuView.showMenu("字体大小,查找聊天记录,消息提醒,自动回复,加入黑名单,清空聊天记录,备注",listener);
		else
			menuView.showMenu("字体大小,查找聊天记录,消息提醒,自动回复,移出黑名单,清空聊天记录,备注",listener);		
	}
	
	/**
	 * Passes uid2 under the key "uid"; Note does the same.
	 */
	public void Search() {
		Intent intent = new Intent(context, MsgSearchActivity.class);		        
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid2);
        intent.putExtras(bundle); 
        context.startActivity(intent); 
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	/**
	 * Opens the text size screen with an empty bundle.
	 */
	public void Size() {
		Intent intent = new Intent(context, TextSizeActivity.class);		        
        Bundle bundle = new Bundle(); 
        intent.putExtras(bundle); 
        context.startActivity(intent); 
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void Note() {
		Intent intent = new Intent(context, NoteActivity.class);		        
        Bundle bundle = new Bundle();
        bundle.putString("uid", uid2);
        intent.putExtras(bundle); 
        context.startActivity(intent); 
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	
	/**
	 * A uid of "0" is treated as not logged in; only the "ok" choice from the dialog leads to
	 * BlackAdd.
	 */
	public void BlackAsk() {
		if( uid.equals("0") ) {
			MyToast.show(context, "对不起，请您先登录");
			return;
		}	
		MsgDialog dialog = new MsgDialog(context,"温馨提示","确定加入黑名单吗？","取消","确定");
		dialog.listener = new MsgDialogListener(){
			public void Select(String item) {
				if( item.equals("ok") ) {
					BlackAdd();					
				}
			}			
		};	
		dialog.show();
	}
	
	public void BlackAdd() {
		Load.show(context);
		user.getUID2();
		// The request runs off the UI thread and reports through handler. The add, remove and clear
		// requests share the response field, so a later one overwrites it.
		new Thread(){
			public void run(){
				// Sent as POST form fields, whereas removal and clearing use GET query strings.
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("uid2", uid2);
				String server = context.getString(R.string.server);
				String url = server + "user/black.jsp";
				response = myURL.post(url, map);	
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(BLACK_ADD);
				}
			}
		}.start();	
	}
	
	public void BlackDel() {
		Load.show(context);
		new Thread(){
			public void run(){
				String server = context.getString(R.string.server);
				String url = server + "home/black.del.jsp?uid="+uid+"&uid2="+uid2
								+"&t="+ System.currentTimeMillis();
				response = myURL.get(url);	
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(BLACK_DEL);
				}
			}
		}.start();	
	}
	
	
	/**
	 * Shows no loading indicator and hands its reply to handler in msg.obj instead of the shared
	 * response field.
	 */
	public void BlackCheck() {
		new Thread(){
			public void run(){
				String server = context.getString(R.string.server);
				String url = server + "user/black.check.jsp?uid="+uid+"&uid2="+uid2;
				Log.e("--", "url:"+url);
				String reply = myURL.get(url);	
				if (reply.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.obtainMessage(BLACK_CHECK, reply).sendToTarget();
				}
			}
		}.start();
	}
	
	/**
	 * Copies the last check reply into black, which the next More call reads.
	 */
	public void BlackCheck2() {
		black = blackReply;
	}

	
	/**
	 * Same login check and confirmation as BlackAsk, leading to Clear.
	 */
	public void ClearAsk() {
		if( uid.equals("0") ) {
			MyToast.show(context, "对不起，请您先登录");
			return;
		}	
		MsgDialog dialog = new MsgDialog(context,"温馨提示","确定清空聊天记录吗？","取消","确定");
		dialog.listener = new MsgDialogListener(){
			public void Select(String item) {
				if( item.equals("ok") ) {
					Clear();					
				}
			}			
		};	
		dialog.show();
	}
	
	public void Clear() {
		Load.show(context);
		new Thread(){
			public void run(){
				String server = context.getString(R.string.server);
				// Clearing is keyed by sid and uid2, not by uid.
				String url = server + "msg/clear.jsp?sid="+sid+"&uid2="+uid2
								+"&t="+ System.currentTimeMillis();
				response = myURL.get(url);	
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(CLEAR);
				}
			}
		}.start();	
	}
	
	
	String response = "";
	private String blackReply;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// A failure reports a network error and returns before the switch.
			if( msg.what==-1 ) {
				user.NetError();
				return;
			}		
			
			switch( msg.what ) {
			// Both add and remove run BlackCheck again, so black, and with it the next menu,
			// follows the server's state.
			case BLACK_ADD:
				Load.close();
				MyToast.show(context, "已经把对方加入黑名单");
				BlackCheck();
				break;	
			case BLACK_DEL:
				Load.close();
				MyToast.show(context, "已经把对方移出黑名单");
				BlackCheck();
				break;	
			case BLACK_CHECK:
				blackReply = (String) msg.obj;
				BlackCheck2();
				break;	
			case CLEAR:
				Clear2();
				break;	
			}	

		}
	};
	
	
	/**
	 * Closes the loading indicator shown by Clear and empties the message list; listview must
	 * already be set.
	 */
	public void Clear2() {
		Load.close();
		listview.Clear();
	}
		
}
