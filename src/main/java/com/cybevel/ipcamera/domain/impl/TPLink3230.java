/*
 * Axis-based variant that turns off H.264 and audio and does not ask for an RTSP port. It still
 * builds a profile URL from config.rtspPort.
 */
package com.cybevel.ipcamera.domain.impl;

public class TPLink3230 extends Axis {
	
	@Override
	public boolean supportH264() {
		return false;
	}

	@Override
	public boolean supportAudio() {
		return false;
	}

	@Override
	public String getH264StreamUrl() {
		return getRTSPUrl(config.rtspPort) + "/media.amp?streamprofile=Profile1";
	}

	@Override
	public boolean requireRtspPort() {
		return false;
	}

}
