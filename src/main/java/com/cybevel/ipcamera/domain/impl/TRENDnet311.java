/*
 * Offers H.264 over RTSP with digest authentication on the configured RTSP port, which the user is
 * required to supply. The JPEG view and the snapshot both use the same PSIA picture URL.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TRENDnet311 extends BaseCameraProxy {
	
	@Override
	public boolean supportH264() {
		return true;
	}
	
	@Override
	public String getH264StreamUrl() {
		// The pattern has no {2} placeholder, so cameraNo does not appear in the URL and channel 1
		// is always requested.
		return MessageFormat.format("rtsp://{0}:{1}/PSIA/Streaming/channels/1", config.host, config.rtspPort, config.cameraNo);
	}
	
	@Override
	protected boolean rtspDigest() {
		return true;
	}
	
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.JPEG;
	}
	
	@Override
	public boolean requireRtspPort() {
		return true;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/PSIA/Streaming/channels/1/picture", config.host, config.port );
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/PSIA/Streaming/channels/1/picture", config.host, config.port );
	}
	
}
