/*
 * Drives an MJPEG camera with pan and tilt, uLaw audio and eight presets, all through setup.cgi
 * and audio.cgi on the configured host and port. Each direction button or preset sends exactly one
 * request through callProxyUrl, and no state is kept between calls. Any action not listed here
 * falls back to BaseCameraProxy.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class LogilinkWC0008 extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.logilink";
	}

	@Override
	public String getCameraProductDesc() {
		return "LogiLink";
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/live/stream2.cgi",
				config.host, config.port);
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		// Audio is pulled over HTTP as uLaw, matching the G711_ULAW format from getAudioFormat;
		// the stream type is reported separately as G726.
		return MessageFormat.format(
				"http://{0}:{1}/cgi/audio/audio.cgi?type=uLaw", config.host,
				config.port);
	}

	@Override
	public ICameraProxy.SupportedCodec getAudioFormat() {
		return ICameraProxy.SupportedCodec.G711_ULAW;
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.G726;
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch (action) {
		// ptzmove takes an x,y step: left is -1,0, right 1,0, up 0,1 and down 0,-1.
		case MOVE_LEFT:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/setup.cgi?language=ie&ptzmove=-1,0",
							config.host, config.port));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/setup.cgi?language=ie&ptzmove=1,0",
							config.host, config.port));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/setup.cgi?language=ie&ptzmove=0,1",
							config.host, config.port));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/setup.cgi?language=ie&ptzmove=0,-1",
							config.host, config.port));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/setup.cgi?language=ie&ptzgohome=1",
					config.host, config.port));
			break;
		default:
			super.onCameraAction(action);
		}
	}

	@Override
	public int getPresetNumber() {
		return 8;
	}

	@Override
	public void onPreset(int preset) {
		// The preset number is passed through unchanged, so preset 3 sends ptzpreset=3;
		// getPresetNumber advertises 8 slots.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/setup.cgi?language=ie&ptzpreset={2}",
				config.host, config.port, preset));
	}

}
