/*
 * Reuses the TRENDnet312 proxy with a different MJPEG path and preset request.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;
import java.util.UUID;

public class Marmitek extends TRENDnet312 {

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi/mjpg/mjpeg.cgi?{2}",
				config.host, config.port, UUID.randomUUID().toString());
	}

	@Override
	public void onPreset(int preset) {
		// Presets are sent zero-based, so preset 1 becomes move=p0.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/users/ptctl.cgi?move=p{2}&{3}", config.host,
				config.port, preset - 1, UUID.randomUUID().toString()));
	}
}
