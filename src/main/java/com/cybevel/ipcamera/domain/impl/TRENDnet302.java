/*
 * Describes a camera with separate CGI endpoints for an MJPEG video stream, an audio stream and a
 * still image. Audio is enabled and tagged with the TrendNet302 audio stream type. The product
 * token and description are the same ones the other TRENDnet models in this package return.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TRENDnet302 extends BaseCameraProxy {
	
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}
	
	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.TrendNet302;
	}
	
	@Override
	public boolean supportAudio() {
		return true;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/GetData.cgi?Status=0", config.host, config.port);
	}
	
	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/GetStream.cgi?Audio=0", config.host, config.port);
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/GetImage.cgi", config.host, config.port);
	}
	
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.trendnet";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "TRENDnet";
	}
	
}
