/*
 * Runs an Alipay app payment. pay stores the order details and fetches app credentials from the
 * app's server on a worker thread. The main-thread handler parses them, and payV2 builds and signs
 * the order string and passes it to PayTask on another worker. The SDK result comes back through
 * mHandler, which chooses Success or Fail from the status. The state between these steps lives in
 * one shared instance, and its context is cast to Activity for PayTask and the success transition.
 */
package com.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.alipay.AuthResult;
import com.alipay.H5PayDemoActivity;
import com.alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.alipay.util.OrderInfoUtil2_0;
import com.my.Pop;
import com.jalvinor.qingsu.PayActivity;
import com.jalvinor.qingsu.PaySuccessActivity;
import com.jalvinor.qingsu.PayWayActivity;
import com.jalvinor.qingsu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PayAlipay {
	/**
	 * Message codes that mHandler uses to tell payment results from authorization results.
	 */
	private static final int SDK_AUTH_FLAG = 2;
	private static final int SDK_PAY_FLAG = 1;
	String APPID = "";
	String PID = "";
	String TARGET_ID = "";
	String RSA2_PRIVATE = "";
	String RSA_PRIVATE = "";
	String notify_url = "";
	String return_url = "";
	String biz_content = "";
	/**
	 * Amount string placed verbatim in total_amount, then recorded and passed on to
	 * PaySuccessActivity on success.
	 */
	String fee = "1";
	public String name = "";
	public String remark = "";
	static final int KEY = 1;
	String uid;
	String response = "";
	Context context;
	User user;

	private static PayAlipay instance;


	public PayAlipay(Context context) {
		this.context = context;
		user = new User(context);
		TARGET_ID = "" + System.currentTimeMillis();
	}

	/**
	 * The first context passed is kept for the life of the instance, and contexts from later calls
	 * are ignored.
	 */
	public static PayAlipay getInstance(Context context) {
		if (instance == null) {
			instance = new PayAlipay(context);
		}
		return instance;
	}

	/**
	 * The getBizContent call here runs before the fields are assigned; payV2 rebuilds biz_content
	 * after the credentials arrive, and only that later build is signed.
	 */
	public void pay(String uid, String fee, String name, String remark) {
		getBizContent();
		this.uid = uid;
		this.fee = fee;
		this.name = name;
		this.remark = remark;
		Key();
	}

	/**
	 * Builds the order JSON by concatenation, inserting values verbatim, for example
	 * {"body":"<remark>","out_trade_no":"likeliao-<uid>-<millis>","product_code":"QUICK_MSECURITY_PAY","subject":"<name>","total_amount":"<fee>"}.
	 */
	public void getBizContent() {
		SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateandtime = df2.format(new Date());

		biz_content = "";
		biz_content += "{";
		biz_content += "\"body\":\"" + remark + "\",";
		biz_content += "\"out_trade_no\":\"" + getOutTradeNo() + "\",";
		biz_content += "\"product_code\":\"QUICK_MSECURITY_PAY\",";
		biz_content += "\"subject\":\"" + name + "\",";
		biz_content += "\"total_amount\":\"" + fee + "\"";
		biz_content += "}";
	}

	/**
	 * The request runs off the main thread. A response of exactly "error" sends -1, which the
	 * handler ignores, so the flow stops there; anything else continues to Key2.
	 */
	public void Key() {
		final String url = context.getString(R.string.server) + "pay/alipay.info.jsp";
		Thread thread = new Thread() {
			@Override
			public void run() {
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(KEY);
				}
			}
		};
		thread.start();
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs PayAlipay, and
	 * Key2 runs on that thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == KEY)
				Key2();
		}
	};

	/**
	 * If a field is missing, the JSONException skips the remaining fields, which keep their
	 * earlier values; payV2 still runs and shows an alert if APPID or both keys are empty.
	 */
	public void Key2() {
		try {
			JSONObject jsonObj = new JSONObject(response);
			APPID = jsonObj.getString("appid");
			PID = jsonObj.getString("pid");
			RSA2_PRIVATE = jsonObj.getString("rsa2_private");
			notify_url = jsonObj.getString("notify_url");
			return_url = jsonObj.getString("return_url");
		} catch (JSONException e) {
		}
		payV2();
	}


	/**
	 * RSA2 is chosen whenever its key is non-empty, and the same choice picks the key and the sign
	 * type. The final string is the encoded params, then "&", then the signature. Pop.close runs
	 * as soon as the worker starts, not after the result.
	 */
	public void payV2() {
		getBizContent();
		if (TextUtils.isEmpty(APPID) || (TextUtils.isEmpty(RSA2_PRIVATE) && TextUtils.isEmpty(RSA_PRIVATE))) {
			showAlert(context, context.getString(R.string.error_missing_appid_rsa_private));
			Pop.close();
			return;
		}
		boolean rsa2 = (RSA2_PRIVATE.length() > 0);
		Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(APPID, rsa2, return_url, notify_url, biz_content);
		String orderParam = OrderInfoUtil2_0.buildOrderParam(params);


		String privateKey = rsa2 ? RSA2_PRIVATE : RSA_PRIVATE;
		String sign = OrderInfoUtil2_0.getSign(params, privateKey, rsa2);
		final String orderInfo = orderParam + "&" + sign;
		Log.e("--", "" + orderInfo);

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// PayTask.payV2 blocks until the user finishes, which is why it runs on its own
				// thread; the result map is handed back through mHandler.
				PayTask alipay = new PayTask((Activity) context);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				Log.e("--", "result:" + result.toString());
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
		Pop.close();
	}


	/**
	 * Runs on the constructing thread; only status "9000" leads to Success, and every other status
	 * leads to Fail.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					PayResult payResult2 = new PayResult((Map<String, String>) msg.obj);
					String resultInfo = payResult2.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult2.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						Success();
					} else {
						Fail();
					}
					break;
				}
				case SDK_AUTH_FLAG: {
					AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
					String resultStatus = authResult.getResultStatus();

					// 判断resultStatus 为“9000”且result_code
					// 为“200”则代表授权成功
					if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
						showAlert(context, context.getString(R.string.auth_success) + authResult);
					} else {
						// 其他状态值则为授权失败
						showAlert(context, context.getString(R.string.auth_failed) + authResult);
					}
					break;
				}
				default:
					break;
			}
		}

	};


	/**
	 * H5支付演示，点击后开启新的activity展示网页
	 */
	public void h5Pay(View v) {
		WebView.setWebContentsDebuggingEnabled(true);
		Intent intent = new Intent(context, H5PayDemoActivity.class);
		Bundle extras = new Bundle();
		extras.putString("url", "https://m.taobao.com");
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	public void Fail(){
		MyToast.show(context, "支付失败");
	}

	public void Success() {
		// Records the payment through Act, closes the two payment screens if their static
		// references are set, then opens the success screen with the fee.
		Act.getInstance(context).add("pay", "alipay:" + fee);
		MyToast.show(context, "支付成功");
		if (PayActivity.PayActivity != null) PayActivity.PayActivity.finish();
		if (PayWayActivity.PayWayActivity != null) PayWayActivity.PayWayActivity.finish();
		Intent intent2 = new Intent(context, PaySuccessActivity.class);
		Bundle extras2 = new Bundle();
		extras2.putString("fee", fee);
		intent2.putExtras(extras2);
		context.startActivity(intent2);
		((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);

	}

	private static void showAlert(Context ctx, String info) {
		showAlert(ctx, info, null);
	}

	/**
	 * A null dismiss listener means closing the dialog triggers nothing further.
	 */
	private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
		new AlertDialog.Builder(ctx).setMessage(info).setPositiveButton(R.string.confirm, null).setOnDismissListener(onDismiss).show();
	}

	/**
	 * Unique per call through the millisecond clock, for example uid 42 gives
	 * "likeliao-42-<millis>".
	 */
	private String getOutTradeNo() {
		String key = "likeliao-";
		key = key + uid + "-" + System.currentTimeMillis();
		return key;
	}
}
