/*
 * Talks to a Blue Iris server addressed by host, port and a numeric camera number. It fetches JPEG
 * frames from /image/{N} and sends movement and preset requests to /cam/{N}/pos=.... Each URL gets
 * a fresh random UUID, so repeated calls never produce the same URL.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class BlueIrisJPEG extends BaseCameraProxy {

	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/image/{2}?{3}",
				config.host, config.port, config.cameraNo,
				java.util.UUID.randomUUID().toString());
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException {
		// The empty check must come first: TextUtils.isDigitsOnly returns true for an empty
		// string, so on its own it would let an empty number through.
		super.validateConfig();
		if (TextUtils.isEmpty(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		}
		if (!TextUtils.isDigitsOnly(config.cameraNo)) {
			throw new CameraConfigValidateException("Camera no must be integer.");
		}
	}
	
	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}
	
	@Override
	public void onPreset(int no) {
	    // Presets are sent as pos values offset by 8 with updown=0, so preset 1 becomes pos=9.
	    // Movement in onCameraAction uses pos 0 to 3 with updown=1.
	    callProxyUrl(MessageFormat.format("http://{0}:{1}/cam/{2}/pos={3}&updown=0&{4}", config.host, config.port, config.cameraNo, no+8, java.util.UUID.randomUUID().toString()));
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		// Each direction maps to a fixed pos with updown=1: left 0, right 1, up 2, down 3. Other
		// actions are passed to the base class.
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cam/{2}/pos={3}&updown=1&{4}", config.host, config.port, config.cameraNo, 0, java.util.UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cam/{2}/pos={3}&updown=1&{4}", config.host, config.port, config.cameraNo, 1, java.util.UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cam/{2}/pos={3}&updown=1&{4}", config.host, config.port, config.cameraNo, 2, java.util.UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cam/{2}/pos={3}&updown=1&{4}", config.host, config.port, config.cameraNo, 3, java.util.UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
			break;
		}
		
	}

}
