package com.baidu.recog;

import android.util.Log;

public class MessageStatusRecogListener {
	private static final String TAG = "MessageStatusRecogListener";

	public interface Listener {
		void speak(String params);

		void volume(int v);

		void error(String code);

		void finish(String content);

		void state(String state);
	}

	private Listener listener;

	public MessageStatusRecogListener(Listener listener) {
		this.listener = listener;
	}

	public void onAsrReady() {
		listener.state("ready");
	}

	public void onAsrBegin() {
		listener.state("begin");
	}

	public void onAsrEnd() {
		listener.state("end");
	}

	/**
	 * params is the recognizer's JSON, with result_type partial_result or final_result.
	 */
	public void onAsrPartial(String params) {
		listener.speak(params);
	}

	public void onAsrFinish(String params) {
		listener.finish(params);
	}

	public void onAsrFinishError(int errorCode, int subErrorCode, String desc) {
		Log.e(TAG, "asr error " + errorCode + "/" + subErrorCode + ": " + desc);
		listener.error(String.valueOf(errorCode));
	}

	public void onAsrVolume(int volumePercent) {
		listener.volume(volumePercent);
	}

	public void onAsrExit() {
		listener.state("exit");
	}
}
