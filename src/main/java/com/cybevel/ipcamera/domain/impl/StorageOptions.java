/*
 * Streams MJPEG and takes JPEG snapshots from cgi-bin/guest/Video.cgi, and sends move, home, zoom
 * and preset commands to cgi/ptz.cgi with callProxyUrl. The chosen size string goes into the
 * resolution parameter whole, as in "640x480", rather than being split. The chosen quality string
 * becomes the stream's fps value, so the quality values below act as frame rates in the stream
 * URL. Actions not handled here go to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class StorageOptions extends BaseCameraProxy {
	@Override
	public String ClarityQuality() {
		return  "30";
	}

	@Override
	public String LargeResolution() {
		return "640x480";
	}

	@Override
	public String MediumResolution() {
		return "320x240";
	}

	@Override
	public String MotionQuality() {
		return  "5";
	}

	@Override
	public String SmallResolution() {
		return "160x120";
	}

	@Override
	public String StandardQuality() {
		return "20";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		// The snapshot URL carries the resolution but no fps value.
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=JPEG&resolution={2}", config.host,
				config.port,getCameraSizeStr() );
	}

	@Override
	public String getStreamUrl() {
		// Quality from getCameraQualityStr is sent as fps. With the values above that is 30, 20 or
		// 5.
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=MJPEG&resolution={2}&fps={3}", config.host,
				config.port,getCameraSizeStr() , getCameraQualityStr());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(CameraAction action) throws NotImplementException {
		switch (action) {
			case MOVE_UP:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?move=up", config.host,
						config.port));
				break;
			case MOVE_DOWN:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?move=down", config.host,
						config.port));
				break;
			case MOVE_LEFT:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?move=left", config.host,
						config.port));
				break;
			case MOVE_RIGHT:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?move=right", config.host,
						config.port));
				break;
			case MOVE_HOME:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?move=home", config.host,
						config.port));
				break;
			case ZOOM_IN:
				// Zoom uses a zoom parameter instead of move, on the same ptz.cgi endpoint.
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?zoom=tele", config.host,
						config.port));
				break;
			case ZOOM_OUT:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi/ptz.cgi?zoom=wide", config.host,
						config.port));
				break;
			default:
				super.onCameraAction(action);
				break;
		}
	}

	@Override
	public void onPreset(int number) {
		// The preset number is passed to gotoserverpresetno unchanged, so the caller's numbering
		// reaches the device as it is.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/cgi/ptz.cgi?gotoserverpresetno={2}", config.host,
				config.port,number));
	}
}
