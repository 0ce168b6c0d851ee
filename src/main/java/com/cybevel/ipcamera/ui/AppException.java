/*
 * Carries a message plus the lower-level cause; Base64Util.decode and StringCodec.decode throw it.
 */
package com.cybevel.ipcamera.ui;

/**
 * Checked exception for the app's own helpers, such as a Base64 text that cannot be decoded.
 */
public class AppException extends Exception {

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
}
