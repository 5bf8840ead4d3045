package phone;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's media player and decoder: a sound from the network or a file plays for
 * as long as it lasts, as a decoder reads it (a WAV's length from its header, else from the size at
 * the format's usual bit rate); one that cannot be read fails to play. The app's own tones play for
 * a second.
 */
public class Speaker implements ShadowMediaPlayer.MediaInfoProvider {
	/** What was played from the network, in order, with the bytes fetched for each sound. */
	public static final List<String> played = new ArrayList<>();

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource source) {
		Object s = ReflectionHelpers.getField(source, "dataSource");
		String src = s instanceof String ? (String) s : "";
		ShadowMediaPlayer.MediaInfo info = lasting(1000); // its end is fixed as it is made
		if (!src.startsWith("http") && !src.startsWith("/") && !src.startsWith("file:")) return info;
		try {
			byte[] data;
			if (src.startsWith("http")) {
				try (InputStream in = new URL(src).openStream()) {
					data = in.readAllBytes();
				}
				synchronized (played) {
					played.add(src + " " + data.length);
				}
			} else {
				data = Files.readAllBytes(new File(src.replaceFirst("^file://", "")).toPath());
			}
			return lasting(length(src, data));
		} catch (Exception e) {
			info.scheduleErrorAtOffset(0, 1, -1004);
		}
		return info;
	}

	/**
	 * A sound of this length: at its end the player stops and says so, or, looping, starts it over
	 * once (Robolectric's player starts a looping sound over twice there, so its events double with
	 * each loop and a call that rings for half a minute stalls the phone).
	 */
	static ShadowMediaPlayer.MediaInfo lasting(int ms) {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
		info.events.clear();
		info.scheduleEventAtOffset(ms, (mp, player) -> {
			player.doStop();
			if (!mp.isLooping()) player.invokeCompletionListener();
			else new Handler(Looper.getMainLooper()).post(() -> {
				if (player.getState() != ShadowMediaPlayer.State.STARTED) return;
				player.setCurrentPosition(0);
				player.doStart();
			});
		});
		return info;
	}

	static int length(String source, byte[] d) {
		if (d.length >= 44 && new String(d, 0, 4).equals("RIFF") && new String(d, 8, 4).equals("WAVE")) {
			int byteRate = ByteBuffer.wrap(d, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			return byteRate <= 0 ? 0 : (int) ((d.length - 44) * 1000L / byteRate);
		}
		int bytesPerSecond = source.split("\\?")[0].toLowerCase().endsWith(".amr") ? 1600 : 16000;
		return (int) (d.length * 1000L / bytesPerSecond);
	}
}
