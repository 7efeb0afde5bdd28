/*
 * Keeps bitmaps on disk, using an access-ordered map that mirrors the directory and a running byte
 * total, mSize. The constructor rebuilds the map from existing files, sorted by last-modified
 * time. get refreshes a file's time and moves it up in the map. put writes the PNG, adds its
 * length and evicts from the head of the map until the total fits. Both get and put are
 * synchronized, so the map and the total change together.
 */
package com.rentaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentaren.beacon.BeaconLog;
import com.rentaren.beacon.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept as PNG files in one directory, named by the MD5 of their key. When the files
 * together pass maxSize bytes, the least recently used ones are deleted. Files left from an
 * earlier run are taken over, oldest use first.
 */
public class DiskLruCache {
	private final File mDir;
	private final long mMaxSize;
	private long mSize;
	/** File name to file, least recently used first. */
	private final LinkedHashMap<String, File> mEntries = new LinkedHashMap<String, File>(16, 0.75f, true);

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	public static DiskLruCache openCache(Context context, File dir, long maxSize) {
		dir.mkdirs();
		return new DiskLruCache(dir, maxSize);
	}

	private DiskLruCache(File dir, long maxSize) {
		mDir = dir;
		mMaxSize = maxSize;
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					// Oldest modification comes first, so those files head the map and put evicts
					// them first.
					return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
			});
			for (File f : files) {
				mEntries.put(f.getName(), f);
				mSize += f.length();
			}
		}
	}

	public synchronized Bitmap get(String key) {
		File f = mEntries.get(Utils.MD5(key));
		if (f == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
		// A file that no longer decodes is dropped from the map, the total and the disk, so the
		// next get misses.
		if (bitmap == null) {
			remove(Utils.MD5(key));
		} else {
			// Touching the file keeps the use order across restarts, since the constructor sorts
			// by this time.
			f.setLastModified(System.currentTimeMillis());
		}
		return bitmap;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		String name = Utils.MD5(key);
		// Removing the old file first stops mSize from counting the same key twice.
		remove(name);
		File f = new File(mDir, name);
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			BeaconLog.e(Utils.TAG, "disk cache: " + e);
			f.delete();
			return;
		}
		mEntries.put(name, f);
		mSize += f.length();
		Iterator<Map.Entry<String, File>> it = mEntries.entrySet().iterator();
		// Evicts from the head. For example, with maxSize 100 and files of 40 and 50, putting 30
		// gives 120, and dropping the 40 leaves 80. If the new file alone exceeds maxSize, the
		// loop deletes it too.
		while (mSize > mMaxSize && it.hasNext()) {
			File eldest = it.next().getValue();
			mSize -= eldest.length();
			eldest.delete();
			it.remove();
		}
	}

	private void remove(String name) {
		File f = mEntries.remove(name);
		if (f != null) {
			mSize -= f.length();
			f.delete();
		}
	}
}
