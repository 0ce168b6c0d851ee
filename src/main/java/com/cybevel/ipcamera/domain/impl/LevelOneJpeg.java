/*
 * Serves a camera that delivers single JPEG frames from snapshot.cgi; the snapshot URL reuses the
 * stream URL, so both always hit the same endpoint.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class LevelOneJpeg extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi-bin/admin/snapshot.cgi",
				config.host, config.port);
	}
	
	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}

}
