/*
 * Types recognized speech into an EditText while showing a volume meter. init() must supply the
 * start button and field first, and the recognizer exists only when the view is built by the
 * layout constructor. start() hides the button, clears earlier results, sets parameters and begins
 * listening. From then on the listener drives the work: onBeginOfSpeech saves the caret and the
 * text on each side of it, each onResult rebuilds the full transcript and splices it between those
 * halves, and onEndOfSpeech or a tap restores the idle view.
 */
package com.belvelor;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.ifly.JsonParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tools.MyToast;

public class SpeakIfly extends Wave {
	static final int RES = 1;
	private static int flg;

	public Context context;

	private SpeechRecognizer mIat;// 语音听写对象

	// 用HashMap存储听写结果
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	private String mEngineType = "cloud";

	// 结果类型
	private String resultType = "json";

	// 语言
	String language = "zh_cn";

	private boolean cyclic = false;// 音频流识别是否循环调用

	public SpeakIfly(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Field initializers, including mInitListener, have already run here, so the listener passed
	 * to createRecognizer is not null.
	 */
	public SpeakIfly(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.context = c;

		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(c, mInitListener);
	}

	/**
	 * Returns to idle: the prompt text replaces the meter and the start button shows again.
	 */
	public void finish() {
		this.setText("请讲话");
		this.setVisibility(View.INVISIBLE);
		start_button.setVisibility(View.VISIBLE);
	}

	/**
	 * 听写监听器。
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// 这里得到开始说话
			// 在开始录音时得到当前输入光标的位置，和前后内容
			log("开始说话");
			initContent();
		}

		@Override
		public void onError(SpeechError error) {
			log("--onError:" + error.getPlainDescription(true));
			MyToast.show(context, "识别错误");
		}

		@Override
		public void onEndOfSpeech() {

			log("finish=结束说话");
			finish();
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			log("res:" + results.getResultString() + "-last:" + isLast);
			// The branch follows the result_type that setParam sends; with the "json" value set
			// here, every partial result goes through printResult.
			if (resultType.equals("json")) {
				printResult(results, isLast);
			} else if (resultType.equals("plain")) {
				buffer.append(results.getResultString());
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			log("当前正在说话，音量大小：" + volume);
			log("返回音频数据：" + data.length);
			// Each volume reading drives the meter through Wave.setNum, scaled against the max
			// that init sets to 10.
			setNum(volume);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
	/**
	 * The text before and after the caret, captured by initContent; each partial transcript is
	 * placed between them, so a newer partial replaces the older one instead of appending to it.
	 */
	String content_a = "", content_b;
	int start = 0;

	/**
	 * Splits the field at the caret; for example, text "abcd" with the caret at 2 gives content_a
	 * "ab", content_b "cd" and start 2.
	 */
	public void initContent() {
		// 在开始录音时得到当前输入光标的位置，和前后内容
		int selection = c_content.getSelectionStart();
		String old_content = c_content.getText().toString();
		content_a = old_content.substring(0, selection);
		content_b = old_content.substring(selection);

		start = c_content.getSelectionStart();
	}

	public void showSpeak(String speakResult, boolean isLast) {
		log("show:" + speakResult + "-" + isLast);

		// 把新内容插入到原始光标位置

		c_content.requestFocus();

		// Rewrites the whole field with the transcript so far and puts the caret just after it:
		// start 2 plus a 3-character transcript gives caret 5.
		if (!isLast) {
			// 语音识别出来的结果插入到当前光标位置
			c_content.setText(content_a + speakResult + content_b);
			// 重新定位光标位置到新插入的内容后面
			c_content.setSelection(start + speakResult.length());
		}

		if (isLast) {
			c_content.setText(content_a + speakResult + content_b);
			// 重新定位光标位置到新插入的内容后面
			c_content.setSelection(start + speakResult.length());
			// Recaptures the split after the final text so the next session inserts after it: "ab"
			// + "hi" + "cd" with the caret at 4 gives content_a "abhi".
			initContent();
		}
	}

	private void printResult(RecognizerResult results, boolean isLast) {
		String text = JsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			// The sn field identifies which segment this result belongs to; if parsing fails, sn
			// stays null and such results share the null key.
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The LinkedHashMap keeps first-insertion order, so a repeated sn replaces its text in
		// place while new sns append.
		mIatResults.put(sn, text);

		// Joins every segment on each call, so showSpeak always receives the complete transcript,
		// not just the newest piece.
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		showSpeak(resultBuffer.toString(), isLast);
	}

	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			log("SpeechRecognizer init() code = " + code);
			if (code != 0) {
				log("初始化失败，错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
			}
		}
	};
	int ret = 0; // 函数调用返回值

	@Override
	public void init(View start_button, EditText c_content) {
		super.init(start_button, c_content);

		setMax(10);
	}

	/**
	 * 取消当前Session。
	 */
	public void cancel() {
		// Stops recording first if it is still listening, then cancels the session; exceptions are
		// swallowed so this never throws.
		try {
			if (null != mIat) {
				// 退出时释放连接
				if (mIat.isListening()) {
					mIat.stopListening();
				}

				mIat.cancel();
			}
		} catch (Exception E) {

		}
	}

	@Override
	public void log(String string) {
		Log.e("ifly", "ifly:" + string);
	}

	/**
	 * Runs before every startListening; passing null for "params" clears earlier settings before
	 * engine, format, language and accent are set again.
	 */
	public void setParam() {
		// 清空参数
		mIat.setParameter("params", null);

		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		// 设置返回结果格式
		mIat.setParameter("result_type", resultType);

		// 设置语言
		mIat.setParameter("language", "zh_cn");
		// 设置语言区域
		mIat.setParameter("accent", "mandarin");

		mIat.setParameter("vad_bos", "5000");
		mIat.setParameter("vad_eos", "5000");

		mIat.setParameter("asr_ptt", "1");

	}

	/**
	 * Clears buffer and mIatResults so segments from an earlier session are not joined into this
	 * one.
	 */
	public void start() {
		Vibrate();
		setVisibility(View.VISIBLE);
		start_button.setVisibility(View.INVISIBLE);
		buffer.setLength(0);
		mIatResults.clear();

		// 设置参数
		setParam();

		ret = mIat.startListening(mRecognizerListener);
		// A non-zero code is only logged; the meter stays visible and the start button stays
		// hidden.
		if (ret != 0) {
			log("听写失败,错误码：" + ret + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
		}
	}

	private StringBuffer buffer = new StringBuffer();

	/**
	 * Replaces Wave's tap handler: cancels any live session and then restores the same idle UI as
	 * finish().
	 */
	@Override
	public void close() {
		Vibrate();

		try {
			if (null != mIat) {
				// 退出时释放连接
				if (mIat.isListening()) {
					mIat.stopListening();
				}

				mIat.cancel();


			}
		} catch (Exception E) {

		}

		this.setVisibility(View.INVISIBLE);
		start_button.setVisibility(View.VISIBLE);
		this.setText("请讲话");

	}

}
