package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's media store: the pictures in one folder, answered as MediaStore image
 * rows. It starts with a few plain pictures; tests and the driver may add more.
 */
public class Gallery extends ContentProvider {
	static final List<File> pictures = new ArrayList<>();
	static File folder;

	/** A new plain picture of the given size and colour, put in the gallery as its newest. */
	public static File add(String name, int width, int height, Color colour) {
		try {
			if (folder == null) folder = Files.createTempDirectory("gallery").toFile();
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, colour.getRGB());
			File f = new File(folder, name);
			ImageIO.write(img, "jpg", f);
			f.setLastModified(System.currentTimeMillis() + pictures.size() * 1000L);
			pictures.add(f);
			return f;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void fill() {
		if (!pictures.isEmpty()) return;
		add("sea.jpg", 640, 480, new Color(70, 130, 180));
		add("leaf.jpg", 480, 640, new Color(60, 160, 90));
		add("sun.jpg", 600, 600, new Color(240, 180, 40));
	}

	@Override
	public boolean onCreate() {
		fill();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] cols = projection != null ? projection : new String[] {Media._ID, Media.DATA, Media.DISPLAY_NAME};
		MatrixCursor c = new MatrixCursor(cols);
		for (int i = pictures.size() - 1; i >= 0; i--) {
			File f = pictures.get(i);
			Object[] row = new Object[cols.length];
			for (int k = 0; k < cols.length; k++) {
				switch (cols[k]) {
					case Media._ID: row[k] = i + 1; break;
					case Media.DATA: row[k] = f.getAbsolutePath(); break;
					case Media.DISPLAY_NAME: row[k] = f.getName(); break;
					case Media.WIDTH: row[k] = size(f)[0]; break;
					case Media.HEIGHT: row[k] = size(f)[1]; break;
					case Media.BUCKET_ID: row[k] = 1; break;
					case Media.BUCKET_DISPLAY_NAME: row[k] = "相机"; break;
					case Media.DATE_MODIFIED: row[k] = f.lastModified() / 1000; break;
					default: row[k] = null;
				}
			}
			c.addRow(row);
		}
		return c;
	}

	static int[] size(File f) {
		try {
			BufferedImage img = ImageIO.read(f);
			return new int[] {img.getWidth(), img.getHeight()};
		} catch (IOException e) {
			return new int[] {0, 0};
		}
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
