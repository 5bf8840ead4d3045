package com.ifly;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FucUtil {

	/**
	 * Reads a whole audio file: an absolute path from the file system, otherwise a name in the
	 * app's assets. Returns null when it cannot be read.
	 */
	public static byte[] readAudioFile(Context context, String filename) {
		InputStream ins = null;
		try {
			File file = new File(filename);
			if (file.exists()) {
				ins = new FileInputStream(file);
			} else {
				ins = context.getAssets().open(filename);
			}
			byte[] data = new byte[ins.available()];
			int off = 0;
			int n;
			while (off < data.length && (n = ins.read(data, off, data.length - off)) != -1) {
				off += n;
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ins != null) ins.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Cuts the first length bytes of buffer into pieces of spsize bytes (the last may be shorter).
	 */
	public static ArrayList<byte[]> splitBuffer(byte[] buffer, int length, int spsize) {
		ArrayList<byte[]> array = new ArrayList<byte[]>();
		if (spsize <= 0 || length <= 0 || buffer == null || buffer.length < length) {
			return array;
		}
		int size = 0;
		while (size < length) {
			int left = length - size;
			int n = spsize < left ? spsize : left;
			byte[] part = new byte[n];
			System.arraycopy(buffer, size, part, 0, n);
			array.add(part);
			size += n;
		}
		return array;
	}
}
