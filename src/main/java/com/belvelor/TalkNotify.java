/*
 * Sends queued talk-notification updates to the server one at a time, in the order they were
 * added. add() queues a query string and calls check(), which starts Act() only when the queue has
 * items and no request is running. Act() requests the head entry on a background thread and posts
 * the outcome to handler on the thread that created the instance. On "ok", Act2() drops the head
 * and checks again. Any other reply leaves the head queued until the next add().
 */
package com.belvelor;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.chat.Log2;
import com.jalvinor.qingsu.R;

import java.util.ArrayList;

import tools.MyLog;
import tools.MyToast;
import tools.myURL;

public class TalkNotify {
	private static TalkNotify instance;
	Context context;
	public boolean run;
	public String state;
	public ArrayList list;

	public TalkNotify(Context context) {
		this.context = context;
		this.list = new ArrayList();

		run = false;
		state = "free";
	}

	public void check() {
		if (list == null)
			return;
		if (list.size() == 0)
			return;

		if (run)
			return;
		Act();
	}

	public static TalkNotify getInstance(Context context) {
		if (instance == null) {
			synchronized (TalkNotify.class) {
				instance = new TalkNotify(context);				

			}
		}
		return instance;
	}

	public void add(String str) {
		list.add(str);
		check();
	}

	public void add(String uid, String talk_id, String state) {
		// For example, add("7", "12", "read") queues "uid=7&talk_id=12&state=read".
		list.add("uid=" + uid + "&talk_id=" + talk_id + "&state=" + state);
		check();
	}

	static final int REPLY = 1;
	String response = "";
	String content = "";
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REPLY:
				Act2();
				break;
			// An "error" reply only clears run and keeps the entry for a later check().
			case -1:
				run = false;
				break;
			}
		}

	};

	public void Act() {
		try {
			state = "run";

			if (list == null)
				return;
			if (list.size() < 1)
				return;

			if (list.get(0) != null) {
				content = list.get(0).toString();
			}

			run = true;
			Thread thread = new Thread() {
				public void run() {

					String urladdress = context.getString(R.string.server)
							+ "talk/notify.update.jsp?" + content;
					response = myURL.get(urladdress);

					MyLog.show(urladdress);

					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					} else {
						handler.sendEmptyMessage(REPLY);
					}
				}
			};// 创建线程
			thread.start();

		} catch (Exception e) {
			MyToast.show(context, "Reply-Error:" + e.toString());
		}
	}

	public void Act2() {
		state = "free";
		run = false;
		if (response.equals("ok")) {
			Log2.e("[reply-res]-3", "res:" + response);
			if (list != null) {
				if (list.size() > 0)
					list.remove(0);
			}
			check();

		} else {
			Log2.e("[reply-res]-5", "res:" + response);
		}
	}
}
