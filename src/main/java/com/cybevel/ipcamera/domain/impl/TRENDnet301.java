/*
 * Configures a camera that is viewed by fetching single JPEG frames from one form endpoint. The
 * same URL serves as the snapshot, and every other behaviour comes from the base proxy.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TRENDnet301 extends BaseCameraProxy {
	
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.JPEG;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/goform/video2", config.host, config.port);
	}
	
	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}
}
