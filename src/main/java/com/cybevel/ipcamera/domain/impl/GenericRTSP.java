package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class GenericRTSP extends BaseCameraProxy {
	@Override
	public boolean supportH264() {
		return false;
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.H264;
	}

	@Override
	public String getStreamUrl() {
		String url = MessageFormat.format("rtsp://{0}", getHost());
		DebugLog.log("generic rtsp | " + url);
		return url;
	}

	@Override
public String getH264StreamUrl() {
  // The URL is identical to getStreamUrl's, so either call reaches the same RTSP address.
  String url = MessageFormat.format("rtsp://{0}", getHost());
  DebugLog.log("generic rtsp | " + url);
  return url;
}
}
