/*
 * Runs a WeChat app payment in three hops across worker threads and a main-thread handler. pay
 * stores the order and fetches merchant credentials from the app's server. On KEY, Key2 parses
 * them, registers the app id and posts a signed XML unified-order request to the payment API. On
 * PRE, the XML reply is parsed, a PayReq is built and signed from its prepay_id, and it is sent
 * through IWXAPI; if no prepay id came back, the server's fail page opens in a browser instead.
 * Workers write response and the handler reads it after their message, so each step depends on the
 * previous message.
 */
package com.pay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.my.Pop;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.jalvinor.qingsu.R;
import com.jalvinor.qingsu.wxapi.WXPayEntryActivity;
import com.jalvinor.qingsu.wxpay.MD5;
import com.jalvinor.qingsu.wxpay.PayWXActivity;
import com.jalvinor.qingsu.wxpay.Util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import tools.MyLog;
import tools.User;
import tools.myURL;

public class PayWeixin {
	private static PayWeixin instance;

	Map<String, String> resultunifiedorder;
	 /**
	  * req and sb are created once and reused by every payment made through the shared instance;
	  * sb only gathers signing text.
	  */
	 IWXAPI msgApi = null;
	 PayReq req;
	 StringBuffer sb;
	String uid;
	String response = "";
	static final int KEY = 1;
	static final int PRE = 2;
	Context context;
	User user;
	String name = "";
	String remark = "";
	
	String fee = "";
	/**
	 * fee2 keeps the caller's amount in whole units, while fee holds the same amount in cents for
	 * total_fee.
	 */
	String fee2 = "";
	public String api_key = "";
	String app_id = "";
	String mch_id = "";
	String notify_url = "";
	/**
	 * Static reference that is not read anywhere in this class.
	 */
	public static PayWXActivity PayWXActivity;



	public PayWeixin(Context context) {
		this.context = context;
		user = new User(context);
		msgApi = WXAPIFactory.createWXAPI(context, null);
		req = new PayReq();
		sb = new StringBuffer();
	}
	
	/**
	 * Opens the server's fail page in the browser, passing the uid and the whole-unit amount.
	 */
	public void PayFail(){
		String url = context.getString(R.string.server)+"pay/fail.jsp?way=wx&uid="+uid+"&fee="+fee2;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	public static PayWeixin getInstance(Context context) {
		if (instance == null) {
			instance = new PayWeixin(context);
		}
		return instance;
	}

	/**
	 * The amount must be an integer string: "12" becomes "1200" cents, while "9.9" makes
	 * Integer.valueOf throw NumberFormatException. The caller's value is also published to
	 * WXPayEntryActivity.fee before the request starts.
	 */
	public void pay(String uid, String fee, String name, String remark) {
		WXPayEntryActivity.fee=fee;
		fee2 = fee;
		this.uid = uid;
		this.fee = String.valueOf(Integer.valueOf(fee) * 100);
		this.name = name;
		this.remark = remark;
		Key();
	}

	/**
	 * The package name is sent as appid so the server can return credentials for this app; a
	 * response of "error" sends -1, which the handler ignores.
	 */
	public void Key() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String url = context.getString(R.string.server) + "pay/wx.jsp?appid=" + context.getPackageName();
				uid.equals("1001");
				response = myURL.get(url);
				MyLog.show(url);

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
	 * Bound to the constructing thread. KEY continues with credentials, and PRE handles the
	 * unified-order reply, ending with Pop.close whether or not the request is sent.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == KEY)
				Key2();
			if (msg.what == PRE){
				log("-----------GetPrepayId---finish");
				log("-----------GetPrepayId-->:" + response);
				Map<String,String> map = decodeXml(response);
				resultunifiedorder=map;
				
		        //设置支付参数
		        genPayReq();
		        //唤起微信支付接口
		        sendPayReq();
				Pop.close();
			}
		}
	};

	/**
	 * A missing field stops parsing at that field and leaves the later ones at their previous
	 * values. The flow still continues, and the app id is registered and also copied to
	 * WXPayEntryActivity.
	 */
	public void Key2() {
		try {
			JSONObject jsonObj = new JSONObject(response);
			app_id = jsonObj.getString("app_id");
			mch_id = jsonObj.getString("mch_id");
			api_key = jsonObj.getString("api_key");
			notify_url = jsonObj.getString("notify_url");
		} catch (JSONException e) {
		}
		log("-------获取Key:--"
				+"app_id:"+app_id
				+"mch_id:"+mch_id
				+"notify_url:"+notify_url
				);
		WXPayEntryActivity.app_id=app_id;
		msgApi.registerApp(app_id);
		log("请稍后...获取pre_id");
		GetPrepayId();
	}

	
	/**
	 * The six fields are added in ascending name order because genAppSign concatenates them in
	 * list order; the timestamp is in seconds.
	 */
	private void genPayReq() {
		req.appId = app_id;
		req.partnerId = mch_id;
		req.prepayId = resultunifiedorder.get("prepay_id");
		req.packageValue = "prepay_id=" + resultunifiedorder.get("prepay_id");
		req.nonceStr = genNonceStr();
		req.timeStamp = String.valueOf(genTimeStamp());

		List<Param> signParams = new LinkedList<Param>();
		signParams.add(new Param("appid", req.appId));
		signParams.add(new Param("noncestr", req.nonceStr));
		signParams.add(new Param("package", req.packageValue));
		signParams.add(new Param("partnerid", req.partnerId));
		signParams.add(new Param("prepayid", req.prepayId));
		signParams.add(new Param("timestamp", req.timeStamp));

		req.sign = genAppSign(signParams);

		sb.append("sign\n" + req.sign + "\n\n");

		log("-----------genPayReq--"+ signParams.toString());
		Log.e("orion",signParams.toString());

	}
	
	 /**
	  * A missing prepay id is mapped to "null", so one equals check covers both a missing key and
	  * the literal text "null" in the reply.
	  */
	 private void sendPayReq() {
		 log("-----------sendPayReq---finish");
		 
			 if(req.prepayId==null) req.prepayId="null";
			 if(req.prepayId.equals("null")){
				 log("-----------支付失败--准备重试");
				 PayFail();
				 return;
			 }
	        msgApi.registerApp(app_id);
	        msgApi.sendReq(req);
	    }

	
	/**
	 * The request body is built on the calling thread from the current fields before the worker
	 * starts; only the HTTP post runs off the main thread.
	 */
	public void GetPrepayId() {
		 log("-----------GetPrepayId---start");
		
		 final String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
		 final String entity = genProductArgs();

		Thread thread = new Thread() {
			@Override
			public void run() {
				response =  Util.post(url, entity);
				Log.e("123", response);
				handler.sendEmptyMessage(PRE);
			}
		};
		thread.start();
	}

	/**
	 * Ordered name/value pair used both for signing strings and for XML elements.
	 */
	class Param {
		public String name;
		public String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

	}

	public void log(String log){
		MyLog.show(log);
	}

	/**
	 * Parameters are listed in ascending name order because the signature covers them in list
	 * order. The sign is appended after signing, so it is not part of the signed text. The XML
	 * string is re-decoded as ISO8859-1 from the platform-default bytes. Any exception returns
	 * null.
	 */
	private String genProductArgs() {
		StringBuffer xml = new StringBuffer();

		try {
			String	nonceStr = genNonceStr();
			xml.append("</xml>");
			List<Param> packageParams = new LinkedList<Param>();
			packageParams.add(new Param("appid", app_id));
			packageParams.add(new Param("attach", remark));
			packageParams.add(new Param("body", name));
			packageParams.add(new Param("mch_id", mch_id));
			packageParams.add(new Param("nonce_str", nonceStr));
			packageParams.add(new Param("notify_url", notify_url));
			packageParams.add(new Param("out_trade_no", genOutTradNo()));
			packageParams.add(new Param("spbill_create_ip","127.0.0.1"));
			packageParams.add(new Param("total_fee", fee));
			packageParams.add(new Param("trade_type", "APP"));

			String sign = genPackageSign(packageParams);
			packageParams.add(new Param("sign", sign));

			String xmlstring =toXml(packageParams);

			return new String(xmlstring.toString().getBytes(), "ISO8859-1");

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Signs the text "appid=…&attach=…&…&trade_type=APP&key=<api_key>" with MD5 and returns the
	 * digest in upper case.
	 */
	private String genPackageSign(List<Param> params) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(api_key);

		String packageSign = MD5.getMessageDigest(sb.toString().getBytes())
				.toUpperCase();
		Log.e("orion", packageSign);
		return packageSign;
	}

	/**
	 * Same concatenation as genPackageSign, but the digest is returned without changing its case,
	 * and the signed text is also appended to sb.
	 */
	private String genAppSign(List<Param> params) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append(api_key);

		this.sb.append("sign str\n" + sb.toString()+ "\n\n");
		String appSign = MD5.getMessageDigest(sb.toString().getBytes());
		Log.e("orion", appSign);
		return appSign;
	}

	private String genOutTradNo() {
		return "likeliao-" + uid
				+ "-" + System.currentTimeMillis();
	}

	/**
	 * Uses the same format as the trade number, so calling both in the same millisecond gives
	 * equal strings.
	 */
	private String genNonceStr() {
		return "likeliao-" + uid
				+ "-" + System.currentTimeMillis();
	}

	/**
	 * Converts milliseconds to whole seconds by truncation, for example 1234567890123 becomes
	 * 1234567890.
	 */
	private long genTimeStamp() {
		return  System.currentTimeMillis() /1000;
	}

	/**
	 * Wraps each pair as <name>value</name> inside <xml>…</xml>, with values inserted verbatim and
	 * in list order.
	 */
	private String toXml(List<Param> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			sb.append("<"+params.get(i).getName()+">");

			sb.append(params.get(i).getValue());
			sb.append("</"+params.get(i).getName()+">");
		}
		sb.append("</xml>");

		Log.e("orion",sb.toString());
		return sb.toString();
	}
	/**
	 * Flattens the reply into element name → text, skipping the root "xml" element; nextText reads
	 * the text and moves to the end tag. Any parse failure is logged and returns null.
	 */
	public Map<String,String> decodeXml(String content) {

		try {
			Map<String, String> xml = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {

				String nodeName=parser.getName();
				switch (event) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:

						if("xml".equals(nodeName)==false){
							xml.put(nodeName,parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				event = parser.next();
			}

			return xml;
		} catch (Exception e) {
			Log.e("orion",e.toString());
		}
		return null;

	}

}
