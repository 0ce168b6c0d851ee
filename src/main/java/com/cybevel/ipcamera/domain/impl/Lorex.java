/*
 * Streams MJPEG from the getimage endpoint, using a fresh random UUID as the query string so each
 * request URL differs.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Lorex extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/getimage?{2}",
				config.host,
				config.port,
				UUID.randomUUID().toString());
	}
}
