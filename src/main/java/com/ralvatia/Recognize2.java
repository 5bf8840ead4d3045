/*
 * Runs live dictation through the iFlytek cloud recognizer and forwards merged text, volume levels
 * and completion to a caller-supplied Listener. The constructor creates the recognizer. listen
 * clears earlier results, applies parameters through setParam and starts a session with
 * mRecognizerListener. Each result is merged by its sn in printResult, and the full text so far
 * goes to listener.show. The last result triggers listener.finish, and every volume change is
 * passed to listener.volume. Errors reach only the log and a toast, since Listener has no error
 * method.
 */
package com.ralvatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ifly.JsonParser;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

@SuppressLint("ShowToast")
public class Recognize2 {
	public Context context;
	/**
	 * Merge map for json results: keyed by sn, ordered by first arrival and cleared at the start
	 * of each listen.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	
	private SpeechRecognizer mIat;
	private String mEngineType = "cloud";
	
	private String resultType = "json";
	String language = "zh_cn";

	private boolean cyclic = false;

	private StringBuffer buffer = new StringBuffer();
	int ret = 0;
	
	static final int RES=1;
    public Listener listener;
	
	
	/**
	 * mInitListener is initialized before this body runs, so createRecognizer gets a non-null init
	 * callback.
	 */
	public Recognize2(Context c,Listener l) {
		super();
		context = c;
		listener=l;
		mIat = SpeechRecognizer.createRecognizer(c, mInitListener);
	}
	
	/**
	 * Stops a running session first and then cancels it. Exceptions are ignored, and a null
	 * recognizer is skipped.
	 */
	public void cancel(){
		try{
		if( null != mIat ){
			if(mIat.isListening()){
				mIat.stopListening();
			}
			mIat.cancel();}
	    }
	    catch(Exception e){}
	}
	
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			showTip("开始说话");
		
		}
	
		@Override
		public void onError(SpeechError error) {
			showTip("--onError:" + error.getPlainDescription(true));
    		
    		MyToast.show(context, "识别错误");
		}
	
		@Override
		public void onEndOfSpeech() {
			showTip("结束说话");
			log("finish=结束说话");
		}
	
		// With resultType json, every result goes through printResult. finish is called only for
		// the result marked last, so once per listen.
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			log("res:"+results.getResultString());
			System.out.println(flg++);
			if (resultType.equals("json")) {
				printResult(results);
			} else if (resultType.equals("plain")) {
				buffer.append(results.getResultString());
				log("res:"+buffer.toString());
				showText(buffer.toString());
			}
			
			if(isLast)listener.finish();
		}
	
		// The level is passed straight to the caller, so the listener must be set before listen
		// starts a session.
		@Override
		public void onVolumeChanged(int volume, byte[] arg1) {
			log("当前正在说话，音量大小：" + volume); 
			log("返回音频数据："+arg1.length);
			listener.volume(volume);
		}
		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
	private static int flg=0;
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			log("SpeechRecognizer init() code = " + code);
			if (code != ErrorCode.SUCCESS) {
        		log("初始化失败，错误码：" + code+",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
        	}		
		}
	};
	

	public void showTip(String str) {
		log(str);
	}
	public void log(String str) {
		Log.e("ifly","ifly:"+str);
	}

	public void showText(String str) {
		if(listener!=null)listener.show(str);
	}
	/**
	 * Stores each result's text under its sn and sends the concatenation of all stored pieces.
	 * Example: sn 1 gives hello and then sn 2 gives world, so show is called with hello and then
	 * helloworld. A result that fails to parse is stored under the null key.
	 */
	private void printResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		showText(resultBuffer.toString());
	}
    /**
     * show gets the whole merged text each time. volume gets each level reported during the
     * session. finish comes after the last result.
     */
    public interface Listener {
    	void show(String s);
    	void finish();
    	void volume(int v);
    }
    /**
     * Unlike the file recognizer, this version has no null check, so mIat must exist. Both
     * endpoint timeouts are 5000, below the other class's 10000 and 60000, so a live session ends
     * sooner after silence.
     */
    public void setParam() {
		// 清空参数
		mIat.setParameter(SpeechConstant.PARAMS, null);
		// 设置听写引擎
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
		// 设置返回结果格式
		mIat.setParameter(SpeechConstant.RESULT_TYPE, resultType);
		
		
		// 设置语言
		mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置语言区域
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter(SpeechConstant.VAD_BOS, "5000");
		
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter(SpeechConstant.VAD_EOS, "5000");
		
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "1");	
		
    }
    
    /**
     * Resets the buffer and merged results before each session, so show starts from empty text. A
     * failure code from startListening is kept in ret and only logged through showTip.
     */
    public void listen(){
    	buffer.setLength(0);
		mIatResults.clear();
		setParam();
		if( (ret = mIat.startListening(mRecognizerListener)) != ErrorCode.SUCCESS){
			showTip("听写失败,错误码：" + ret+",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
		}
    }
}
