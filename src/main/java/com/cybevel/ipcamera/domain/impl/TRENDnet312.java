/*
 * Extends the degree-based TRENDnet control with PCM audio over HTTP, its own MJPEG stream path
 * and TRENDnet product labels. Horizontal scan is added as a patrol request. Every other action
 * keeps the parent's degree moves or its fallback.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class TRENDnet312 extends TRENDnet {
	
	@Override
	public boolean supportAudio() {
		return true;
	}
	
	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.G726;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi/audio/audio.cgi?type=PCM", config.host, config.port);
	}
	
	@Override
	public ICameraProxy.SupportedCodec getAudioFormat() {
		return ICameraProxy.SupportedCodec.PCM;
	}
	
	@Override
	public String getStreamUrl() {
		// The random UUID query makes each stream request URL unique.
		return MessageFormat.format("http://{0}:{1}/cgi/mjpg/mjpeg.cgi?{2}", config.host, config.port, UUID.randomUUID().toString());
	}
	
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.trendnet";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "TRENDnet";
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException  {
		switch (action) {
		case HORIZONTAL_SCAN:
			// Patrol uses an admin ptctl.cgi path rather than the parent's ptctrl.cgi. Each press
			// sends the same request again.
			callProxyUrl(MessageFormat.format("http://{0}:{1}/admin/ptctl.cgi?move=patrol&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
			break;
		}
	}

}
