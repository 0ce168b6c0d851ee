/*
 * Switches BrickCom to JPEG polling by using the /snapshot{N}.jpg URL as the stream, and keeps the
 * parent's camera-number validation.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

public class BrickComJpeg extends BrickCom {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		return getSnapshotUrl();
	}

}
