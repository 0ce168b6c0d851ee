/*
 * Describes an H264 camera reached over RTSP on the configured port, where getStreamUrl returns
 * null and the H264 URL is the only video source. A Large cameraSize selects the high-resolution
 * stream, and any other size selects the low-resolution one. Audio is always taken from the
 * low-resolution stream, whatever the size.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class LogitechAlert extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.H264;
	}
	
	@Override
	public String getStreamUrl() {
		return null;
	}
	
	@Override
	public String getH264StreamUrl() {
		return config.cameraSize == ICameraProxy.CameraSize.Large ?
				MessageFormat.format("rtsp://{0}:{1}/HighResolutionVideo", config.host, config.port)
				: MessageFormat.format("rtsp://{0}:{1}/LowResolutionVideo", config.host, config.port);
	}
	
	@Override
	public boolean supportAudio() {
		return true;
	}
	
	@Override
	public String getAudioUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/LowResolutionVideo",
				config.host, config.port);
	}
	
	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}
	
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.logitech";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "Logitech";
	}
}
