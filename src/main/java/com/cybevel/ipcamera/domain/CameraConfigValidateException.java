/*
 * Checked exception that only carries a message string to its caller.
 */
package com.cybevel.ipcamera.domain;

public class CameraConfigValidateException extends Exception {

	private static final long serialVersionUID = -6242630499092553309L;

	public CameraConfigValidateException(String message) {
		super(message);
	}

}
