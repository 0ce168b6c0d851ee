/*
 * Drives an Edimax-branded camera through fixed URLs built from the shared config's host and
 * ports. Live view is MJPEG over HTTP, with an RTSP H.264 feed and RTSP audio on config.rtspPort,
 * which is why requireRtspPort returns true. Pan, home and preset commands are single requests to
 * the camera's ptz.cgi handed to callProxyUrl, and any other action falls back to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Edimax extends BaseCameraProxy {

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.edimax";
	}

	@Override
	public String getCameraProductDesc() {
		return "Edimax";
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}

	@Override
	public String getStreamUrl() {
		// A fresh random UUID is appended as the query on every call, so two successive stream
		// URLs never match.
		return MessageFormat.format("http://{0}:{1}/mjpg/video.mjpg?{2}",
				config.host, config.port, UUID.randomUUID().toString());
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.jpg", config.host,
				config.port);
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		// Each of the five moves sends one ptz.cgi request whose move value is left, right, up,
		// down or center, with a random UUID suffix. Any other action goes to the base
		// implementation, which is declared able to throw NotImplementException.
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/camera-cgi/com/ptz.cgi?move=left&{2}",
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/camera-cgi/com/ptz.cgi?move=right&{2}",
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/camera-cgi/com/ptz.cgi?move=up&{2}",
							config.host, config.port, UUID.randomUUID()
									.toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/camera-cgi/com/ptz.cgi?move=down&{2}",
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/camera-cgi/com/ptz.cgi?move=center&{2}",
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
			break;
		}
	}

	@Override
	public void onPreset(int preset) {
		// Presets arrive one-based and are sent zero-based, so preset 1 requests
		// gotoserverpresetIndex=0 and preset 4 requests index 3.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/camera-cgi/com/ptz.cgi?gotoserverpresetIndex={2}",
				config.host, config.port, preset - 1));
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public String getH264StreamUrl() {
		// H.264 video and audio share this one RTSP endpoint, both built from getHost() and
		// config.rtspPort.
		return MessageFormat.format("rtsp://{0}:{1}/ipcam.sdp", getHost(),
				config.rtspPort);
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/ipcam.sdp", getHost(),
				config.rtspPort);
	}
}
