/*
 * Describes a camera that serves H.264 and audio on the same RTSP path /00 and JPEG snapshots from
 * /snap.jpg over HTTP. It reports audio support with the standard RTSP audio type and returns true
 * from rtspDigest. Its plain stream URL is null, and supportH264 returns false even though
 * getH264StreamUrl returns the RTSP address.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Cantonk extends BaseCameraProxy {

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.cantonk";
	}

	@Override
	public String getCameraProductDesc() {
		return "Cantonk";
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}

	@Override
	public String getAudioUrl() {
		 // Audio is fetched over RTSP at path /00.
		 return MessageFormat.format("rtsp://{0}:{1}/00", config.host, config.port);
	}

	@Override
	protected boolean rtspDigest() {
		return true;
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.H264;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snap.jpg", config.host, config.port);
	}

	@Override
	public String getStreamUrl() {
		return null;
	}

	@Override
	public boolean supportH264() {
		return false;
	}
	
	@Override
	public String getH264StreamUrl() {
	    // Uses getHost() and getPort(), while the other URLs read config directly.
	    return MessageFormat.format("rtsp://{0}:{1}/00", getHost(), getPort());
	}
}
