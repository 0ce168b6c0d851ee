/*
 * Keeps all of Canon's session, PTZ and audio handling but polls JPEG images. The stream and
 * snapshot both use image.cgi with caching off and the size from getCameraSizeStr, and a random
 * UUID makes each URL distinct.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class CanonJpeg extends Canon {
	
	
	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}
	
	@Override
	public String getStreamUrl() {
		return getSnapshotUrl();
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/-wvhttp-01-/image.cgi?v=jpg&cache=off&image_size={2}&rnd={3}", config.host, config.port, getCameraSizeStr(),
				java.util.UUID.randomUUID().toString());
	}
}
