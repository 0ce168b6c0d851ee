/*
 * Uses JPEG stills taken from the parent's stream URL. Snapshot and stream therefore share the
 * same address.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

public class GenericJPEG extends GenericMJPEG {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return this.getStreamUrl();
	}

	

}
