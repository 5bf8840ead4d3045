package phone;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's media player: a sound from the network is fetched and plays for as long
 * as it lasts (a WAV's length from its header, else a second); one that cannot be fetched fails to
 * play. The app's own tones play for a second.
 */
public class Speaker implements ShadowMediaPlayer.MediaInfoProvider {
	/** What was played, in order, with the bytes fetched for each sound from the network. */
	public static final List<String> played = new ArrayList<>();

	@Override
	public ShadowMediaPlayer.MediaInfo get(DataSource source) {
		String src = ReflectionHelpers.getField(source, "dataSource");
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		if (src == null || !src.startsWith("http")) return info;
		try (InputStream in = new URL(src).openStream()) {
			byte[] data = in.readAllBytes();
			synchronized (played) {
				played.add(src + " " + data.length);
			}
			if (data.length > 44 && new String(data, 0, 4, "ISO-8859-1").equals("RIFF")) {
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				int perSecond = b.getInt(28);
				if (perSecond > 0) info.duration = (int) ((data.length - 44) * 1000L / perSecond);
			}
		} catch (Exception e) {
			info.scheduleErrorAtOffset(0, 1, -1004);
		}
		return info;
	}
}
