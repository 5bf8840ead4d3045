/*
 * Asks the server to reward the answer named in the request data, then shows the returned result
 * and tips. Both come back URL-encoded in a JSON reply and are rendered as HTML with clickable
 * links. The network call runs on a background thread, and the handler moves the work back to the
 * UI thread for display.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.my.MyActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyLog;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class AnswerResultActivity extends MyActivity {

	Context context;
	User user;
	final static int REWARD = 1;
	String talk_id = "";
	String answer_id = "";
	String response = "";
	TextView c_result;
	TextView c_tips;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_result);
		context = this;
		user = new User(this);
		// Request values come from User, which reads them from this screen's launch data.
		talk_id = user.Request("talk_id");
		answer_id = user.Request("answer_id");
		c_result = (TextView) findViewById(R.id.c_result);
		c_tips = (TextView) findViewById(R.id.c_tips);
		MyLog.show(talk_id + "-" + answer_id);
		reward();
	}


	public void reward() {
		new Thread() {
			public void run() {

				// Only answer_id goes to the server; talk_id is used just in the log line.
				String url = context.getString(R.string.server) + "talk/answer.reward.auto.jsp?answer_id=" + answer_id;
				MyLog.show(url);
				response = myURL.get(url);
				if (response.equals("error"))
					handler.sendEmptyMessage(-1);
				else
					handler.sendEmptyMessage(REWARD);
			}
		}.start();
	}
	
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what==REWARD)
				reward2();
			else if(msg.what==-1)
				user.NetError();

		}
	};

	/**
	 * The reply must be JSON with "result" and "tips" strings. A missing field shows the exception
	 * text as a toast and leaves both views unchanged.
	 */
	public void reward2() 
	{
		try {

			JSONObject json = new JSONObject(response);
			String result = json.getString("result");
			String tips = json.getString("tips");
			result = URLDecoder.decode(result, "utf-8");
			tips = URLDecoder.decode(tips, "utf-8");

			c_result.setText(Html.fromHtml(result));
			MyLog.show(result);
			c_result.setMovementMethod(LinkMovementMethod.getInstance());
			// Not focusable, so the text still lets taps reach the links through the movement
			// method.
			c_result.setFocusable(false);
			c_tips.setText(Html.fromHtml(tips));
			c_tips.setMovementMethod(LinkMovementMethod.getInstance());
			c_tips.setFocusable(false);

		} catch (JSONException e) {
			MyToast.show(context, e.toString());
		} catch (UnsupportedEncodingException e) {
		}
	}


}
