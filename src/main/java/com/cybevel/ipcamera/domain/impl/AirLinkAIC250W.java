/*
 * Serves an AirLink model that uses fixed snapshot and MJPEG paths built from host and port alone.
 * Size, quality and camera number are not used, and no random token is added to the URLs.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class AirLinkAIC250W extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/IMAGE.JPG", config.host, config.port);
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/video.cgi", config.host, config.port);
	}

}
