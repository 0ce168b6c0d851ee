/*
 * Offers only an H.264 stream, over RTSP at /mpeg4 on the configured host and port. getStreamUrl
 * returns null, so no HTTP stream URL is available.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TopSee extends BaseCameraProxy {
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.H264;
	}

	@Override
	public String getH264StreamUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/mpeg4", this.config.host, this.config.port);
	}

    @Override
	public String getStreamUrl() {
		return null;
	}
}
