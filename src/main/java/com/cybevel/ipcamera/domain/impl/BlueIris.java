/*
 * Reuses the Blue Iris support of BlueIrisJPEG, including its preset and movement requests, but
 * streams MJPEG from /video/cam{N} instead of polling JPEGs. Both URLs end in a random UUID query,
 * so each call yields a distinct URL.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class BlueIris extends BlueIrisJPEG {

	@Override
	public String getSnapshotUrl() {
		// Overrides the parent, which returns the stream URL, because here the stream is video and
		// the still image is at /image/{N}.
		return MessageFormat.format("http://{0}:{1}/image/{2}?{3}", config.host,
				config.port, config.cameraNo, java.util.UUID.randomUUID().toString());
	}
	
	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/video/cam{2}?{3}",
				config.host, config.port, config.cameraNo,
				java.util.UUID.randomUUID().toString());
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		super.validateConfig();
		if (TextUtils.isEmpty(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		}
		if (!TextUtils.isDigitsOnly(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no must be integer.");
		}
	}
}
