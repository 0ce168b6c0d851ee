/*
 * Thin wrapper over android.util.Base64 that turns decode failures into AppException.
 */
package com.cybevel.ipcamera.ui;

import android.util.Base64;

/**
 * Base64 for links and SDP parameters. Encoding uses the URL-safe alphabet without padding, so the
 * result holds no '/' and can be the last path segment of a link.
 */
public class Base64Util {

	/**
	 * Line breaks are added every 76 characters only when wrap is true.
	 */
	public static String encode(byte[] data, boolean wrap) {
		int flags = Base64.URL_SAFE | Base64.NO_PADDING;
		if (!wrap) {
			flags |= Base64.NO_WRAP;
		}
		return Base64.encodeToString(data, flags);
	}

	/**
	 * Accepts both alphabets, with or without padding: links carry the URL-safe one, while RTSP
	 * sprop-parameter-sets carry the standard one with '+' and '/'.
	 */
	public static byte[] decode(String text) throws AppException {
		try {
			// Mapping '+' to '-' and '/' to '_' lets one URL_SAFE decode read both alphabets; for
			// example, "a+b/" becomes "a-b_".
			return Base64.decode(text.replace('+', '-').replace('/', '_'), Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			throw new AppException("Bad Base64: " + text, e);
		}
	}
}
