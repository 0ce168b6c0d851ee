/*
 * Uses JPEG stills for video, taking each frame from the inherited snapshot URL.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

public class FoscamJpeg extends FosCam {
	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		return this.getSnapshotUrl();
	}
}
