/*
 * Extends the Ipux wrapper for AirLink cameras, with its own product name and token. Horizontal
 * and vertical scans are sent to ptctl.cgi as move=pscan and move=patrol, with a random UUID added
 * to each URL. Every other action goes to the Ipux handling.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class AirLink extends Ipux {

	@Override
	public String getCameraProductDesc() {
		return "AirLink";
	}
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.airlink";
	}
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch (action) {
		case HORIZONTAL_SCAN:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/users/ptctl.cgi?move=pscan&{2}",
							config.host, config.port, UUID.randomUUID()
									.toString()));
			break;
		case VERTICAL_SCAN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/users/ptctl.cgi?move=patrol&{2}",
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		// Directions, zoom, home and NULL keep the Ipux behaviour, including any
		// NotImplementException it throws.
		default:
			super.onCameraAction(action);
			break;
		}
	}
}
