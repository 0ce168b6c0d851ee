/*
 * Switches the LevelOne proxy to single JPEG frames, with streaming and snapshots both read from
 * /snapshot.jpg on the configured host and port.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class LevelOneJpeg2 extends LevelOne {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.jpg",
				config.host, config.port, config.cameraNo);
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.jpg",
				config.host, config.port);
	}

}
