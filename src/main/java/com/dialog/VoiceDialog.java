package com.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrovik.VoiceRecord;
import com.jalvinor.qingsu.R;

import java.io.File;

import tools.User;

/**
 * Shown while the talk button is held. It records into local_record.amr in the cache dir, the file
 * LetterListView uploads, and on stop reports the length in seconds unless the finger was slid up
 * to cancel.
 */
public class VoiceDialog extends SafeDialog {

	public interface VoiceListener {
		public void finish(int second);
	}

	VoiceListener listener;
	Context context;
	ImageView mic;
	TextView text, c_second;
	VoiceRecord record;
	long time_start = 0;
	int firstY = -1;
	boolean cancel = false;
	boolean recording = false;

	static final int[] mics = new int[]{
			R.drawable.mic_01, R.drawable.mic_02, R.drawable.mic_03, R.drawable.mic_04, R.drawable.mic_05, R.drawable.mic_06, R.drawable.mic_07,
			R.drawable.mic_08, R.drawable.mic_09, R.drawable.mic_10, R.drawable.mic_11, R.drawable.mic_12, R.drawable.mic_13, R.drawable.mic_14
	};

	public VoiceDialog(Context context, VoiceListener listener) {
		super(context, R.style.Dialog);
		this.context = context;
		this.listener = listener;
		setContentView(R.layout.dialog_voice);
		// the finger stays on the talk button; the dialog takes no touches
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		mic = (ImageView) findViewById(R.id.mic);
		text = (TextView) findViewById(R.id.text);
		c_second = (TextView) findViewById(R.id.second);
	}

	@Override
	public void show() {
		super.show();
		if (recording) return;
		File cacheDir = new User(context).CacheDir();
		record = new VoiceRecord(context);
		record.setPath(new File(cacheDir, "local_record.pcm").getPath(), new File(cacheDir, "local_record.amr").getPath());
		record.setDBListener(new VoiceRecord.DBListener() {
			@Override
			public void show(int second, double db) {
				// called on the recording thread
				handler.sendMessage(handler.obtainMessage(0, second, (int) db));
			}
		});
		cancel = false;
		firstY = -1;
		text.setText("向上滑动 取消发送");
		text.setBackgroundResource(0);
		time_start = System.currentTimeMillis();
		recording = true;
		record.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!recording) return;
			int s = msg.arg1;
			c_second.setText(s >= 10 ? "00:" + s : "00:0" + s);
			if (cancel) return;
			// 80 / 14 per image, as in AnswerActivity
			int k = (int) (msg.arg2 / 5.714286f);
			k = k >= 13 ? 13 : k;
			k = k < 0 ? 0 : k;
			mic.setImageResource(mics[k]);
		}
	};

	/**
	 * x and y are raw screen coordinates. Sliding 50dp above the first move arms cancelling.
	 */
	public void move(int x, int y) {
		if (firstY == -1) firstY = y;
		if (firstY - y > dip2px(50)) {
			cancel = true;
			text.setText("松开手指 取消发送");
			text.setBackgroundResource(R.drawable.voice_view_text);
			mic.setImageResource(R.drawable.voice_view_back);
		} else {
			cancel = false;
			text.setText("向上滑动 取消发送");
			text.setBackgroundResource(0);
		}
	}

	public void stop() {
		if (!recording) return;
		recording = false;
		record.stop();
		dismiss();
		int second = (int) ((System.currentTimeMillis() - time_start) / 1000);
		if (!cancel) listener.finish(second);
	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
