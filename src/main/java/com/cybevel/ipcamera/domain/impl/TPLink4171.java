/*
 * Adds audio to the JPEG-polling TPLink variant. The audio is read from the camera's MP4 video
 * endpoint as the TP-Link MP4 stream type, and the camera reports TP-Link product identifiers.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;

import java.text.MessageFormat;

public class TPLink4171 extends TPLinkJpeg {

	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.TpLinkVideoMp4;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/video.mp4", config.host, config.port);
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.tplink";
	}

	@Override
	public String getCameraProductDesc() {
		return "TP-Link";
	}

}
