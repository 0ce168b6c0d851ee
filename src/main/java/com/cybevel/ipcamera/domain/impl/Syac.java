/*
 * Describes a camera that is viewed through single JPEG snapshots, with a numeric camera number in
 * the query string. Validation adds to the base checks by requiring that number to be present and
 * digits only.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class Syac extends BaseCameraProxy {

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		super.validateConfig();
		if (TextUtils.isEmpty(config.cameraNo)) throw new CameraConfigValidateException("Camera no cannot be empty.");
		// TextUtils.isDigitsOnly accepts an empty string, which is why the emptiness check above
		// has to run first.
		if (!TextUtils.isDigitsOnly(config.cameraNo)) throw new CameraConfigValidateException("Camera no must be integer.");
	}

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.JPEG;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.cgi?camera={2}", config.host, config.port, config.cameraNo);
	}

}
