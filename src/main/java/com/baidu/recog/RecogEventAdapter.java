package com.baidu.recog;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RecogEventAdapter implements EventListener {
	private MessageStatusRecogListener listener;

	public RecogEventAdapter(MessageStatusRecogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onEvent(String name, String params, byte[] data, int offset, int length) {
		if (name.equals("asr.ready")) {
			listener.onAsrReady();
		} else if (name.equals("asr.begin")) {
			listener.onAsrBegin();
		} else if (name.equals("asr.end")) {
			listener.onAsrEnd();
		} else if (name.equals("asr.partial")) {
			listener.onAsrPartial(params);
		} else if (name.equals("asr.finish")) {
			int error = 0;
			int subError = 0;
			String desc = "";
			try {
				JSONObject json = new JSONObject(params);
				error = json.optInt("error");
				subError = json.optInt("sub_error");
				desc = json.optString("desc");
			} catch (JSONException e) {
			} catch (NullPointerException e) {
			}
			if (error != 0) {
				listener.onAsrFinishError(error, subError, desc);
			} else {
				listener.onAsrFinish(params);
			}
		} else if (name.equals("asr.volume")) {
			int volume = 0;
			try {
				volume = new JSONObject(params).optInt("volume-percent");
			} catch (JSONException e) {
			} catch (NullPointerException e) {
			}
			listener.onAsrVolume(volume);
		} else if (name.equals("asr.exit")) {
			listener.onAsrExit();
		}
	}
}
