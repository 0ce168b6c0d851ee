/*
 * Extends FosCam9820 with RTSP streams on config.rtspPort: getH264StreamUrl picks a path from
 * config.cameraSize. Audio is read as a standard RTSP stream from path /13. authMustAtTheEnd
 * returns true, overriding the inherited hook.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class WansView620 extends FosCam9820 {

	@Override
	protected boolean authMustAtTheEnd() {
		return true;
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/13", getHost(), config.rtspPort);
	}
	
	@Override
	public String getCameraProductDesc() {
		return "WansView";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.wansview";
	}

	@Override
	public String getH264StreamUrl() {
		String url;
		// Small maps to /13 and Medium to /12; any other size falls to /11. The audio URL reuses
		// /13.
		switch(config.cameraSize) {
		case Small:
			url = MessageFormat.format("rtsp://{0}:{1}/13", getHost(), config.rtspPort);
			break;
		case Medium:
			url = MessageFormat.format("rtsp://{0}:{1}/12", getHost(), config.rtspPort);
			break;
		default:
			url = MessageFormat.format("rtsp://{0}:{1}/11", getHost(), config.rtspPort);
			break;
		}
		return url;
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public boolean supportH264() {
		return true;
	}
}
