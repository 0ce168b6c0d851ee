/*
 * Switches TPLink from an MJPEG stream to fetching single JPEG frames, and keeps all of its PTZ
 * and preset handling.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class TPLinkJpeg extends TPLink {
	
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.JPEG;
	}
	
	@Override
	public String getStreamUrl() {
		// A fresh UUID on each call makes every frame URL distinct. Snapshots reuse this URL.
		return MessageFormat.format("http://{0}:{1}/jpg/image.jpg?{2}", config.host, config.port, UUID.randomUUID().toString()); 
	}
	
	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}
	
}
