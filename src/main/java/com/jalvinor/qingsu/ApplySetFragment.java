/*
 * Runs the final step of an application screen. It shows a description fetched from the server,
 * and on submit it first asks the settings service whether the user's settings are complete before
 * it sends the submission. Each network call runs on its own background thread, stores the reply
 * body in a field and posts a message code to handler, which calls the matching follow-up method
 * on the thread that created the fragment. The field response is shared by the settings check and
 * the submission, so each follow-up reads whatever reply came last. A reply of exactly "error"
 * becomes code -1, a network-error notice.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dialog.MsgDialog;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.set.SetURL;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.User;
import tools.myURL;

public class ApplySetFragment extends Fragment {
	
	Context context;
	User user;
	/**
	 * Static and assigned from outside; the previous button dereferences it, so it must be set
	 * before that button is clicked.
	 */
	public static ApplyActivity applyActivity;
	SetURL setURL;
	String uid="",response="",desResponse="";
	View btn_set,btn_submit,btn_pre;
	TextView set_des;
	
	/**
	 * Codes that handler dispatches on; -1 stands for any failed request.
	 */
	static final int SET=1;
	static final int SET_DES=2;
	static final int SUBMIT=3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.apply_set, container,false);
		context=getContext();
		user=new User(context);
		uid=user.getUID2();
		setURL=new SetURL(context);
		
		set_des=view.findViewById(R.id.set_des);
		
		btn_set=view.findViewById(R.id.btn_set);
		btn_submit=view.findViewById(R.id.btn_submit);	
		btn_pre=view.findViewById(R.id.btn_pre);
		
		btn_set.setOnClickListener(click);
		btn_submit.setOnClickListener(click);
		btn_pre.setOnClickListener(click);
		
		// The description request starts as soon as the views exist, and its text reaches set_des
		// through the SET_DES message.
		SetDes();
		
		return view;
	}
	
	public void Click(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			applyActivity.setSelect(2);
			break;
		case R.id.btn_set:
			startActivity(new Intent(context,SetActivity.class));
			((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
			break;
		case R.id.btn_submit:
			SetCheck();
			break;		
		}
	}
	
	View.OnClickListener click=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Click(v);
		}
	};
	
	public void SetCheck() {
		// The settings service URL with the apply action added; the reply is parsed as JSON with
		// "set" and "text" keys.
		String url=setURL.getURL()+"&act=apply";
		Load.show(context);
		new Thread() {
			public void run() {
				response=myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(SET);
				}
			};
		}.start();
	}
	
	public void SetCheck2() {
		// Closes the loader that SetCheck showed before branching, because submit shows its own
		// loader.
		Load.close();
		try {
			// Both keys are required: a missing "set" or "text", or a body that is not JSON,
			// throws JSONException and is reported as a network error.
			JSONObject json=new JSONObject(response);
			String set=json.getString("set");
			String text=json.getString("text");
			// Only the exact value "yes" goes on to submit; any other value shows the server's
			// text with an offer to open settings.
			if(set.equals("yes")) {
				submit();
			}else {
				AskSet(text);
			}
		} catch (JSONException e) {
			user.NetError();
		}
	}
	
	public void AskSet(String msg) {
		MsgDialog dialog=new MsgDialog(context,"温馨提示",msg,"","取消","去设置");
		dialog.setTouch(false);
		dialog.listener=new MsgDialog.MsgDialogListener() {
			
			@Override
			public void Select(String s) {
				// Only an "ok" selection opens settings; any other choice just closes the dialog.
				if(s.equals("ok")) {
					Intent intent=new Intent(context,SetActivity.class);
					Bundle bundle=new Bundle();
					intent.putExtras(bundle);
					context.startActivity(intent);
					((Activity)context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
				}
			}
		};
		dialog.show();
	}
	
	public void SetDes() {
		new Thread() {
			public void run() {
				// The current time is appended after "t", so every description request uses a
				// distinct URL.
				String url=getString(R.string.server)+"apply/set.jsp?t"+System.currentTimeMillis();
				desResponse=myURL.get(url);
				if(desResponse.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(SET_DES);
				}
			};
		}.start();
	}
	
	public void SetDes2() {
		// The reply body is shown as raw text, with no parsing.
		set_des.setText(desResponse);
	}
	
	public void submit() {
		Load.show(context);
		new Thread() {
			public void run() {
				// The submission identifies the user only by the uid read in onCreateView.
				String url=getString(R.string.server)+"apply/submit.jsp?uid="+uid;
				response=myURL.get(url);
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(SUBMIT);
				}
			};
		}.start();
	}
	
	public void submit2() {
		// context is assigned in onCreateView, so a message that arrives while it is still null is
		// dropped here.
		if(context==null)return;
		Load.close();
		Alert.show(context, response);
		
		// After a submission the local role becomes "angel", and the service is stopped and then
		// started again with that role; the MainPage button update runs in between, but only when
		// a MainPage instance exists.
		user.setCookie("role", "angel");
		ServiceUtils.getInstance(context).ForceStopAngelService();
		if(MainPage.MainPage!=null) {
			MainPage.MainPage.showSetBtn();
		}		
		ServiceUtils.getInstance(context).StartAngelService();
		
	}
	
	/**
	 * Built without an explicit Looper, so it binds to the creating thread's looper; the worker
	 * threads touch views only through this handler.
	 */
	Handler handler=new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case SET:
				SetCheck2();
				break;
			case SET_DES:
				SetDes2();
				break;
			case SUBMIT:
				submit2();
				break;
			}
		};
	};
}
