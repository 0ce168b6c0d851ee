/*
 * Exposes one channel of a DVR as a still-JPEG camera whose stream and snapshot share the URL
 * /image/<cameraNo>.jpg; for example, cameraNo "3" gives /image/3.jpg. validateConfig runs the
 * base checks first, then rejects an empty camera number and any value with a non-digit character,
 * such as "-1" or "2a".
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class ExcelonDVR extends BaseCameraProxy {

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/image/{2}.jpg",
				config.host, config.port, config.cameraNo);
	}

	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		super.validateConfig();

		if (TextUtils.isEmpty(config.cameraNo))
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		else if (!TextUtils.isDigitsOnly(config.cameraNo))
			throw new CameraConfigValidateException("Camera no must be integer.");
	}

}
