package com.rentaren.utils;

import com.rentaren.beacon.Utils;

/**
 * MD5 digests for cache file names.
 */
public class MD5 {

	/** Lower-case hex MD5 of the text. */
	public static String Md5(String text) {
		// Uses Utils.MD5 like DiskLruCache, so the names match its file names.
		return Utils.MD5(text);
	}
}
