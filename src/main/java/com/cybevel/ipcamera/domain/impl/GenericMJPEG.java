package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class GenericMJPEG extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {
		// Only the host is used, with no port added, so any port or path must already be part of
		// getHost.
		return MessageFormat.format("http://{0}", getHost());
	}

}
