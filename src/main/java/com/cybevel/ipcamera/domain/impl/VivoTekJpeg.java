/*
 * Switches the VivoTek proxy to polling single JPEG frames: the stream URL is the snapshot URL,
 * with a random rnd value so each poll fetches a new image.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class VivoTekJpeg extends VivoTek{


	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/video.jpg?rnd={2}", config.host,config.port,UUID.randomUUID().toString());
	}
	@Override
	public String getStreamUrl() {
		return getSnapshotUrl();
	}
	
}
