/*
 * Turns an audio file into text through the iFlytek cloud speech recognizer and reports to a
 * caller-supplied Listener. The constructor creates the recognizer with an init listener that only
 * logs. Recognize(path) stores the path and runs executeStream, which clears earlier results and
 * applies the dictation parameters through setParam. Because isSuccess is false there, it then
 * shows a failure toast, calls listener.finish and creates a fresh recognizer. Results delivered
 * to mRecognizerListener are merged by sentence number in printResult, and each merge pushes the
 * whole text so far to listener.show.
 */
package com.ralvatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ifly.FucUtil;
import com.ifly.JsonParser;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

@SuppressLint("ShowToast")
public class Recognize {
	public Context context;
	/**
	 * Partial results keyed by the sn field of each JSON result. LinkedHashMap keeps first-arrival
	 * order, so joining the values rebuilds the sentence sequence, and a repeated sn overwrites
	 * its text in place.
	 */
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	
	private SpeechRecognizer mIat;
	private String mEngineType = "cloud";
	
	private String resultType = "json";
	String language = "zh_cn";

	private boolean cyclic = false;

	/**
	 * Collects raw result strings only when resultType is plain, and is emptied at the start of
	 * each run.
	 */
	private StringBuffer buffer = new StringBuffer();
	int ret = 0;
	
	static final int RES=1;
    public Listener listener;
	
	/**
	 * Field initializers, including mInitListener, run before this body, so createRecognizer
	 * already receives a non-null init callback.
	 */
	public Recognize(Context c,Listener l) {
		super();
		context = c;
		listener=l;
		mIat = SpeechRecognizer.createRecognizer(c, mInitListener);
	}
	
	public String path;
	
	/**
	 * A method, not a constructor, since it declares void. The path must be stored before
	 * executeStream reads it.
	 */
	public void Recognize(String p){
		path=p;
		executeStream();
	}
	
	/**
	 * Stops an active session before cancelling it. A null recognizer makes this a no-op, and any
	 * exception from the recognizer is swallowed.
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
	
	private void executeStream() {
		// Clearing both stores first keeps text from a previous file out of the next merged
		// result.
		buffer.setLength(0);
		mIatResults.clear();
		// Runs while mIat still holds the recognizer from the constructor or from the previous
		// run, so the null check in setParam passes.
		setParam(); 
		boolean isSuccess = false;
		
		mIat= null;
		if(isSuccess){
			// 设置音频来源为外部文件
			mIat.setParameter(SpeechConstant.AUDIO_SOURCE, "-1");
			ret = mIat.startListening(mRecognizerListener);
			if (ret != ErrorCode.SUCCESS) {
				log("识别失败,错误码：" + ret+",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
			} else {
				byte[] audioData = FucUtil.readAudioFile(context, path);
				
				if (null != audioData) {
					showTip("开始音频流识别");
					int len=audioData.length/1000;
					log("length:"+len);
					ArrayList<byte[]> li = FucUtil.splitBuffer(audioData, audioData.length, audioData.length/3);
					log("size:"+li.size());
					long second=len>500?1000:0;
					for (int i = 0; i < li.size(); i++) {
						// 分段写入音频，较长的音频每段之间间隔1秒
						mIat.writeAudio(li.get(i), 0, li.get(i).length);
						try{Thread.sleep(second);}catch(InterruptedException e){}
					}
					mIat.stopListening();
				} else {
					mIat.cancel();
					log("读取音频流失败");
				}
			}
		}else {
			// This branch runs because isSuccess is false. The user sees a toast and the caller is
			// told the job is finished. mIat, cleared above, is then replaced so that later cancel
			// and setParam calls have a recognizer.
			MyToast.show(context, "转换失败，请重试");
			listener.finish();
			mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
		}
	}
	
	/**
	 * Session callbacks from the recognizer. Only onResult feeds show and finish to the Listener,
	 * and only onError feeds error.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			log("开始说话");
		}

		@Override
		public void onError(SpeechError error) {
			log("--onError:" + error.getPlainDescription(true));
    		if(listener!=null)listener.error("发生错误onError:" + error.getPlainDescription(true));
    		MyToast.show(context, "识别错误");
		}

		@Override
		public void onEndOfSpeech() {
			showTip("结束说话");
			log("finish=结束说话");
		}

		// Each partial result is merged and pushed to show, and finish fires once, on the result
		// flagged last. The restart below needs both cyclic and isLast, and cyclic is false in
		// this class.
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			log(results.getResultString());
			// Prints a running count of results. flg is static, so the count keeps growing across
			// every Recognize instance.
			System.out.println(flg++);
			if (resultType.equals("json")) {
				printResult(results);
			} else if (resultType.equals("plain")) {
				buffer.append(results.getResultString());
				showText(buffer.toString());
			}
			if(isLast){
				listener.finish();
			}
			
			if (cyclic & isLast) {
				executeStream();
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] arg1) {
			showTip("当前正在说话，音量大小：" + volume); 
			log("返回音频数据："+arg1.length);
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
	 * Parses the display text from the JSON result, reads its sn, stores the pair and rebuilds the
	 * full text from every stored piece in order. Example: sn 1 gives 你好 and sn 2 gives 世界, so
	 * show receives 你好 and then 你好世界. If the JSON cannot be parsed, sn stays null and the text is
	 * stored under the null key, which HashMap allows.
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
     * show receives the whole text merged so far, not just the newest piece. finish is called
     * after the last result and also on the executeStream failure path. error carries the
     * recognizer's error description.
     */
    public interface Listener {
    	void show(String s);
    	void error(String s);
    	void finish();
    }
    /**
     * Returns early when there is no recognizer. Clearing PARAMS first drops settings from an
     * earlier session before the engine, result format, language, accent, endpoint timeouts and
     * punctuation are set again. The resultType set here decides which branch onResult takes.
     */
    public void setParam() {
		// 清空参数
    	if(mIat==null)return;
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
        mIat.setParameter(SpeechConstant.VAD_BOS, "10000");
		
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter(SpeechConstant.VAD_EOS, "60000");
		
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "1");	
    }
}
