package phone;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the phone's microphone: an AudioRecord reads samples in real time (a read of n
 * samples takes as long as n samples last) and hears a soft steady tone.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
	final int rate;
	long played;

	Microphone(int rate, int channels) {
		this.rate = Math.max(1, rate) * Math.max(1, channels);
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		try {
			Thread.sleep(size * 1000L / rate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (int i = 0; i < size; i++, played++) data[offset + i] = (short) (2000 * Math.sin(2 * Math.PI * 440 * played / rate));
		return size;
	}

	@Override
	public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
		short[] s = new short[size / 2];
		readInShortArray(s, 0, s.length, blocking);
		for (int i = 0; i < s.length; i++) {
			data[offset + 2 * i] = (byte) s[i];
			data[offset + 2 * i + 1] = (byte) (s[i] >> 8);
		}
		return s.length * 2;
	}
}
