/*
 * Records microphone audio as 16 kHz mono 16-bit PCM to a raw file on a worker thread, then writes
 * a WAV copy with a 44-byte header. Calls go setPath, start, then stop, which blocks until the WAV
 * file is written. The worker stops and releases the AudioRecord when it ends, so init must run
 * again before another recording. While recording, an optional DBListener gets the elapsed whole
 * seconds and a level for each read, called on the worker thread. The permission methods start
 * recording once access is granted, or show a dialog that opens the app's settings or asks again.
 */
package com.telrovik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tools.MyToast;
import tools.User;

public class VoiceRecord {

	Context context;
	User user;
	/** 采样率 **/
	private int sampleRateInHZ = 16000;
	/** 音频格式设置 AudioFormat.ENCODING_PCM_16BIT 录音数据2个字节的短整型 **/
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/** 声道 **/
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	/** 创建AudioRecord需要的内部缓冲区参数 **/
	private int bufferSizeInBytes;
	/** 音频录制 **/
	private AudioRecord audioRecord;
	private Thread thread;
	private short[] audioData;
	private volatile boolean isRecording = false;

	public String path_pcm, path_wav;
	File file_pcm, file_wav;

	public VoiceRecord(Context c) {
		context = c;
		user = new User(context);
		init();
	}

	public void init() {
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHZ,
				channelConfig, audioFormat);
		// Sized in shorts using the byte count, so it holds twice the minimum buffer; each read
		// fills up to bufferSizeInBytes samples of it.
		audioData = new short[bufferSizeInBytes];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRateInHZ, channelConfig, audioFormat, bufferSizeInBytes);
	}

	public void setPath(String pcm_path, String wav_path) {
		path_pcm = pcm_path;
		path_wav = wav_path;
	}

	public void start() {
		if (isRecording) {
			showToast("已开始");
			return;
		}
		// setPath must have run first; old files are deleted so each take starts empty.
		file_pcm = new File(path_pcm);// 存放录制音频文件
		file_wav = new File(path_wav);// 存放转化后音频文件
		if (file_pcm.exists()) {
			file_pcm.delete();
		}
		if (file_wav.exists()) {
			file_wav.delete();
		}
		// Raised before startRecording and lowered again if that throws, so a failed start leaves
		// the object not recording; the toast shows the recorder's state code.
		isRecording = true;
		try {
			audioRecord.startRecording();
		} catch (Exception e) {
			MyToast.show(context, audioRecord.getState() + "");
			isRecording = false;
			return;
		}
		// The worker keeps this recorder, so a later init that replaces the field does not touch
		// the running recording.
		final AudioRecord record = audioRecord;
		// Whole seconds, so time_now counts boundaries crossed: a start at 100.9 s read at 102.1 s
		// gives 102 - 100 = 2.
		final long time_start = System.currentTimeMillis() / 1000;// 开始时间（秒）
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileOutputStream fos = new FileOutputStream(
							file_pcm.getAbsoluteFile());
					DataOutputStream dos = new DataOutputStream(fos);
					while (isRecording) {
						int bufferReadResult = record.read(audioData, 0,
								bufferSizeInBytes);
						// A read that ends after stop() is dropped, so the recording ends there.
						if (!isRecording) {
							break;
						}
						int time_now = (int) ((System.currentTimeMillis() / 1000) - time_start);
						Log.e("--", "time:" + time_now);
						if (dbListener != null) {
							dbListener.show(time_now, getDb(bufferReadResult));
							Log.e("--", "second-" + time_now);
						}
						// The whole buffer is converted on every pass, but the file grows only by 2
						// bytes per sample actually read.
						if (bufferReadResult > 0) {
							byte[] bdata = shortToBytes(audioData);
							fos.write(bdata, 0, bufferReadResult * 2);
						}
					}
					// The PCM stream is closed before conversion so the size pcmToWave reads
					// includes every byte written.
					fos.close();
					pcmToWave(file_pcm.getAbsolutePath(),
							file_wav.getAbsolutePath());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs even after an I/O error, so the microphone is freed whenever the worker
					// ends.
					record.stop();
					record.release();
				}
			}
		});
		thread.start();

	}

	public static interface DBListener {
		public void show(int second, double db);
	}

	public DBListener dbListener = null;

	public void setDBListener(DBListener listener) {
		dbListener = listener;
	}

	/**
	 * 把short转成byte
	 * 
	 * @param s
	 * @return
	 */

	public static byte[] shortToBytes(short[] s) {

		if (s == null) {
			return null;
		}
		int count = s.length;

		// Two bytes per sample, low byte first as WAV expects: 0x1234 becomes 0x34, 0x12.
		byte[] b = new byte[count << 1];

		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);

		return b;

	}

	/**
	 * 得到音量大小的分贝
	 * 
	 * @return
	 */
	public int getDb(int bufferReadResult) {
		// 分贝 db=10*log10(平方和/读取数)，超出范围时为0
		long v = 0;
		for (int i = 0; i < audioData.length; i++) {
			// Each product fits an int, at most 32768 squared = 2^30, and the running sum is kept
			// in a long.
			v += audioData[i] * audioData[i];
		}
		int db = (int) (10 * Math.log10(v / (double) bufferReadResult));
		// Samples of constant 100 with the read count equal to the buffer length give 10 *
		// log10(10000) = 40. Silence gives log10(0), negative infinity, which casts to
		// Integer.MIN_VALUE and is clamped to 0. A zero or negative read count yields infinity or
		// NaN, which also ends at 0.
		if (db > 1000 || db < -1000) {
			db = 0;
		}
		Log.e("--", "test: db=" + db);
		return db;
	}

	public void pcmToWave(String inFileName, String outFileName) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		// The RIFF size is the file length minus the 8-byte RIFF tag and size field: 44 - 8 = 36
		// header bytes plus the audio.
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHZ;
		int channels = 1;
		// Bytes per second: 16 bits × 16000 Hz × 1 channel / 8 = 32000.
		long byteRate = 16 * longSampleRate * channels / 8;
		byte[] data = new byte[bufferSizeInBytes];
		try {
			in = new FileInputStream(inFileName);
			out = new FileOutputStream(outFileName);
			// The header needs the audio length up front, so it is taken from the finished PCM
			// file's size.
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;
			writeWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);
			while (in.read(data) != -1) {
				out.write(data);
			}
			in.close();
			out.close();
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加入wav文件头
	 */
	private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Multi-byte fields are stored little-endian: byteRate 32000 = 0x7D00 is written as 0x00,
		// 0x7D, 0x00, 0x00.
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// 'fmt ' 块
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 每个采样帧的字节数，通道数*采样位数/8
		header[32] = 2; // block align
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16; // bits per sample
		header[35] = 0;
		// Data块
		header[36] = 'd'; // data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	public void stop() {
		if (!isRecording) {
			showToast("已结束");
			return;
		}
		// Clearing it ends the recording loop, whose thread then stops and releases the recorder
		// and writes the WAV file; stop() waits for it, as callers read the WAV at once.
		isRecording = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	private void showToast(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == 1) {// 录音
			// An empty result means the request was cancelled, so nothing starts.
			if (grantResults.length == 0) {
				return;
			}
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 允许
				start();
			} else {
				// 拒绝
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						(Activity) context, permissions[0])) {
					// 被拒并且勾选了不在提示按钮
					Fail();
				} else {
					// The system still allows a prompt here, so Ask explains why and requests code
					// 1 again, which brings the answer back to this method.
					Ask();
				}
			}
		}
	}

	/**
	 * Used once the system will no longer prompt: choosing "ok" opens this app's details page in
	 * system settings, where the permission can be turned on.
	 */
	public void Fail() {
		MsgDialog d = new MsgDialog(context, "录音权限", "录音失败，请手动打开录音权限",
				"取消", "确定");
		d.listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String v) {
				if (v.equals("ok")) {
					Uri packageURI = Uri.parse("package:"
							+ context.getPackageName());
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							packageURI);
					context.startActivity(intent);
				}
			}
		};
		d.show();
	}

	public void Ask() {
		MsgDialog d = new MsgDialog(context, "录音权限", "为确保录音成功，请允许录音权限",
				"取消", "确定");
		d.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String v) {
				if (v.equals("ok")) {
					ActivityCompat.requestPermissions((Activity) context,
							new String[] { "android.permission.RECORD_AUDIO" },
							1);
				}
			}
		};
		d.show();
	}

}
