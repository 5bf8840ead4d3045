/*
 * Keeps the HMS push token and topic subscription for the stored user on Huawei and Honor devices,
 * shared through getInstance. getToken refreshes at most once an hour, going by the token_time
 * cookie: it deletes the old token, unsubscribes, and requests a new one. The token reaches the
 * server through updateToken. The UPDATE step then stores the time and either unsubscribes or
 * schedules a topic subscribe, depending on notify_ask. Delayed retries go through Run on
 * handler2, while worker results come back through handler.
 */
package com.melvirex;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.jalvinor.qingsu.R;

import tools.MyLog;
import tools.User;
import tools.myURL;

public class Huawei {
	/**
	 * Last non-empty token from getTokenDo, read by getToken2 when the GET message arrives.
	 */
	public String id = "";
	String response;
	User user;
	Context context;

	String appId = "YOUR_HUAWEI_APP_ID";

	public Handler handler2;
	String uid;
	public Huawei(Context context) {
		this.context = context;
		user = new User(this.context);
		uid = user.getUID2();
	}
	boolean change = false;
	public void getToken() {
		String brand = Build.BRAND.toLowerCase();
		if(brand.equals("huawei")||brand.equals("honor")) {

		} else {
			MyLog.show("不是华为手机");
			return;
		}
		change = false;
		uid = user.getUID2();
		// A uid of "0" stops here, before the token time is checked.
		if(uid.equals("0")) {
			return;
		}
		String t = user.getCookie("token_time");
		// With no stored time, diff is the whole epoch in seconds, so a refresh runs. Example: a
		// token_time 1000 s ago gives diff 1000, at most 3600, so nothing happens.
		if (t == null) {
			t = "0";
		}
		long diff = System.currentTimeMillis() / 1000 - Long.parseLong(t);
		if(diff>3600) {
			change = true;
			new Thread() {
				@Override
				public void run() {
					// These run in order on this thread: the old token is deleted and the topic
					// unsubscribed before getTokenDo starts its own thread for the new token.
					deleteTokenSync();
					getTokenDo();
				}
			}.start();
			MyLog.show("change-token:"+diff);
		} else {
			MyLog.show("token:时间频繁-"+diff);
			change = false;
		}
	}
	static final int GET = 1,UPDATE = 2;
	/**
	 * Created with no looper argument, so it binds to the thread that first builds the instance,
	 * and that thread needs a looper. GET and UPDATE bring worker results back to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what) {
				case GET:
					getToken2();
					break;
				case UPDATE:
					update2();
					break;
			}
		}
	};
	public void getTokenDo() {
		new Thread() {
			@Override
			public void run() {
				try {
					// getToken blocks until HMS answers, so it runs on its own thread. An empty
					// token posts nothing; a later token can still arrive through
					// HuaweiService.onNewToken.
					String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
					MyLog.show("get token: " + token);
					if(!TextUtils.isEmpty(token)) {
						id = token;
						handler.sendEmptyMessage(GET);
					}
				} catch (ApiException e) {
					MyLog.show("get token failed, " + e.toString());
				}
			}
		}.start();
	}
	public void getToken2() {
		updateToken(id);
	}
	// 删除token并取消订阅
	public void deleteToken() {
		new Thread() {
			@Override
			public void run() {
				deleteTokenSync();
			}
		}.start();
	}
	private void deleteTokenSync() {
		try {
			// Clearing token_time first means the next getToken refreshes even if deleteToken then
			// throws.
			user.setCookie("token_time",null);
			HmsInstanceId.getInstance(context).deleteToken(appId, "HCM");
			unsubscribe();
		} catch (ApiException e) {
			MyLog.show("delete token failed, " + e.toString());
			// Unsubscribe runs whether or not the delete succeeded.
			unsubscribe();
		}
	}
	String topic = "yun-ask";
	public void subscribe() {
		String brand = Build.BRAND.toLowerCase();
		if(brand.equals("huawei")||brand.equals("honor")) {

		} else {
			MyLog.show("不是华为手机");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// 订阅Topic
					HmsMessaging.getInstance(context).subscribe(topic)
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									if (task.isSuccessful()) {
										MyLog.show("subscribe topic successfully "+"token");
									} else {
										MyLog.show("subscribe topic failed, return value is " + task.getException().getMessage());
										// A failed subscribe requests a new token and queues
										// another subscribe in 3 s, so it keeps retrying until one
										// succeeds.
										getTokenDo();
										Run(runnable_topic,3000);
									}
								}
							});
				} catch (Exception e) {
					MyLog.show("subscribe failed, catch exception : " + e.getMessage());
				}
			}
		}.start();
	}
	Runnable runnable_topic = new Runnable() {
		@Override
		public void run() {
			subscribe();
		}
	};
	public void unsubscribe() {
		String brand = Build.BRAND.toLowerCase();
		if(brand.equals("huawei")||brand.equals("honor")) {

		} else {
			MyLog.show("不是华为手机");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// 取消订阅Topic
					HmsMessaging.getInstance(context).unsubscribe(topic)
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									if (task.isSuccessful()) {
										MyLog.show("unsubscribe topic successfully");
									} else {
										MyLog.show("unsubscribe topic failed, return value is " + task.getException().getMessage());
									}
								}
							});
				} catch (Exception e) {
					MyLog.show("unsubscribe failed, catch exception : " + e.getMessage());
				}
			}
		}.start();
	}
	public void delTokenByUID(String uid) {
		// Sends "del" as the id for the uid passed in, not the stored one; the reply only lands in
		// response.
		final String url = context.getString(R.string.server)
				+ "mqtt/huawei/update.jsp?uid=" + uid + "&channel=huawei&id=del";
		MyLog.show(url);
		new Thread() {
			public void run() {
				response = myURL.get(url);
			}
		}.start();
	}
	private static Huawei instance;

	/**
	 * Keeps the first context it is given; later calls return the same object whatever context
	 * they pass.
	 */
	public static Huawei getInstance(Context context) {
		if (instance == null) {

			synchronized (Huawei.class) {
				instance = new Huawei(context);
			}
		}
		return instance;
	}


	// 上传推送token到服务器
	public void updateToken(String id) {
		uid = user.getUID2();
		if(uid.equals("0")) {
			return;
		}
		final String url = context.getString(R.string.server)
				+ "mqtt/huawei/update.jsp?uid=" + uid + "&channel=huawei&id=" + id;
		MyLog.show(url);
		new Thread() {
			public void run() {
				response = myURL.get(url);
				// UPDATE is posted whatever the reply, "error" included.
				handler.sendEmptyMessage(UPDATE);
			}
		}.start();
	}

	public void update2() {
		// Stored in seconds, the unit getToken compares against 3600.
		user.setCookie("token_time", "" + (System.currentTimeMillis()/1000));
		//如果不接收提问推送
		String str = user.getCookie2("notify_ask");
		// Only "no" unsubscribes; any other value schedules subscribe in 5 s.
		if(str.equals("no")) {
			unsubscribe();
		} else {
			Run(runnable_topic,5000);
		}
	}


	public Handler getHandler() {
		// handler2 is created lazily and bound to the looper of the thread that first calls this.
		if (handler2 == null) {
			synchronized (Handler.class) {
				handler2 = new Handler();
			}
		}
		return handler2;
	}

	public void Run(Runnable a,long d) {
		// Removing a pending copy first means repeated calls replace the queued runnable instead
		// of stacking up.
		if(handler2!=null) {
			handler2.removeCallbacks(a);
		}
		getHandler().postDelayed(a, d);
	}
}
