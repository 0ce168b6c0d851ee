/*
 * Builds URLs for a camera selected by a numeric camera number, streaming MJPEG from /channel{N}
 * and taking snapshots from /snapshot{N}.jpg. After the base checks, validateConfig also requires
 * the number to be present and all digits.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class BrickCom extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		super.validateConfig();
		// Emptiness is tested first because isDigitsOnly accepts an empty string.
		if (TextUtils.isEmpty(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		}
		if (!TextUtils.isDigitsOnly(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no must be integer.");
		}
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format(
					"http://{0}:{1}/snapshot{2}.jpg",
					config.host, config.port, config.cameraNo);
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/channel{2}", config.host, config.port, config.cameraNo);
	}

}
