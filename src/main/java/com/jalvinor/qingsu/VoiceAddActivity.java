/*
 * Reuses the answer screen for recording a personal voice introduction; onCreate hides the
 * inherited controls that do not apply. check_voice asks the server to check voice_url, and when
 * the reply's code is ok, Save posts the clip to voice/add.jsp. Each network call runs on a plain
 * thread that stores the reply in the shared response field and then signals handler. The handler
 * runs the next step on the main thread.
 */
package com.jalvinor.qingsu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.MyLog;
import tools.myURL;

//语音添加
public class VoiceAddActivity extends AnswerActivity {
	/**
	 * Message codes for handler; -1 is used for a network failure.
	 */
	final static int CHECK = 2;
	final static int SAVE=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setVisibility(View.VISIBLE);
		title.setText("语音介绍");
		radioGroup.setVisibility(View.GONE);
		c_title.setVisibility(View.GONE);
		c_mode.setVisibility(View.INVISIBLE);
		c_content.setHint("个人介绍");
		showVoiceView();
		c_submit.setText("发布");
		c_submit.setVisibility(View.INVISIBLE);
		btn_view.setVisibility(View.GONE);

		c_remark.setText("");
	}
	@Override
	public void submit() {
		upload();
	}
	//检测内容
	@Override
	public void check_voice(){
		Pop.show(context, "loading","正在检测");
		new Thread() {
			public void run() {
				// voice_url goes into the query string as it is, without URL encoding.
				String url = getString(R.string.server)+"oss/check.voice.jsp?voice="+voice_url+"&type=voice";
				response=myURL.get(url);
				MyLog.show(url);
				if(response.equals("error"))handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(CHECK);
			}
		}.start();
	}
	//检测结果
	public void check2(){
		try {
			// Expects JSON with code and msg; a reply that is not such JSON is shown raw in an
			// alert.
			JSONObject json = new JSONObject(response);
			final String code=json.getString("code"); 
			String msg=json.getString("msg");	
			if(code.equals("ok")){Save();
			}
			else{Pop.close(); Alert.show(context,msg);}
		} catch (JSONException e) {Pop.close(); Alert.show(context,response);}
		 
	}
	//提交
	public void Save(){
		Pop.show(context, "loading","正在保存");
		new Thread() {
			public void run() {
				String url =getString(R.string.server)+"voice/add.jsp";
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				// Sends id 0 with the uploaded voice_url and its length second2, and leaves cover
				// and remark empty.
				map.put("id", "0");
				map.put("act", "save");
				map.put("url",voice_url);
				map.put("second",second2+"");
				map.put("cover","");
				map.put("remark","");
				response = myURL.post(url,map);
				MyLog.show("map:"+map.toString());
				if (response.equals("error"))handler.sendEmptyMessage(-1);
				else handler.sendEmptyMessage(SAVE);
			}
		}.start();
	}

	//提交结果
	public void Save2(){
		MyLog.show(response);//返回"ok" 则提交成功，否则提交失败
		// Only a body of exactly "ok" counts as success; anything else is shown as the error text.
		if(response.equals("ok"))Pop.show(context, "ok","发布成功");
		else {Pop.close(); Alert.show(context,response);}
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1: Pop.close(); Alert.show(context,"网络连接失败"); break;
				case CHECK: check2();break;
				case SAVE: Save2();break;
			}
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
