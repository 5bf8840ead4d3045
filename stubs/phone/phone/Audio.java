package phone;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's microphone and media decoder, under Robolectric's audio shadows. The
 * microphone hands out a soft tone at the pace a real one delivers samples (a read waits for
 * them). The player learns a recording's length from the file, as a decoder would: from a WAV
 * header, else from the size at the format's usual bit rate; files on a server are fetched once.
 */
public class Audio {
	static final Map<String, Integer> lengths = new HashMap<>();

	public static void install() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long frames;

			@Override
			public int readInShortArray(short[] data, int off, int size, boolean blocking) {
				int rate = record.getSampleRate() > 0 ? record.getSampleRate() : 16000;
				int channels = Math.max(1, record.getChannelCount());
				for (int i = 0; i < size; i++) {
					data[off + i] = (short) (1500 * Math.sin(2 * Math.PI * 440 * (frames + i / channels) / rate));
				}
				frames += size / channels;
				try {
					Thread.sleep(size * 1000L / ((long) rate * channels));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}

			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				short[] s = new short[size / 2];
				int n = readInShortArray(s, 0, s.length, blocking);
				ByteBuffer.wrap(data, off, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s, 0, n);
				return n * 2;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			int ms = length(ReflectionHelpers.getField(ds, "dataSource"));
			return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
		});
	}

	/** The length in ms, or -1 when there is nothing to play there. */
	static synchronized int length(String source) {
		if (source == null) return -1;
		if (lengths.containsKey(source)) return lengths.get(source);
		int ms = -1;
		try {
			byte[] data;
			if (source.startsWith("http")) {
				try (InputStream in = new URL(source).openStream()) {
					data = in.readAllBytes();
				}
			} else {
				data = Files.readAllBytes(new File(source.replaceFirst("^file://", "")).toPath());
			}
			ms = length(source, data);
		} catch (Exception e) {
			return -1;
		}
		if (source.startsWith("http")) lengths.put(source, ms);
		return ms;
	}

	static int length(String source, byte[] d) {
		if (d.length >= 44 && new String(d, 0, 4).equals("RIFF") && new String(d, 8, 4).equals("WAVE")) {
			int byteRate = ByteBuffer.wrap(d, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			return byteRate <= 0 ? 0 : (int) ((d.length - 44) * 1000L / byteRate);
		}
		String path = source.split("\\?")[0].toLowerCase();
		int bytesPerSecond = path.endsWith(".amr") ? 1600 : 16000;
		return (int) (d.length * 1000L / bytesPerSecond);
	}
}
