/*
 * Points both the H.264 stream and the audio at the RTSP videoMain path on the configured port. It
 * requires a separate RTSP port and inherits the JPEG stills and CGIProxy controls.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;

public class FosCamC1 extends FosCam9821Jpeg{

	@Override
	public String getAudioUrl() {
		
		// Audio is read from the same videoMain RTSP URL that getH264StreamUrl returns.
		return MessageFormat.format("rtsp://{0}:{1}/videoMain", getHost(), getPort());
	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public String getH264StreamUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/videoMain", getHost(), getPort());
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}

	

}
