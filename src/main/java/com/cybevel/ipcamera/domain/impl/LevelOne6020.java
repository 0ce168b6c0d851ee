/*
 * Drives a pan-tilt camera built on the VivoTek proxy. It supplies RTSP audio and still-image
 * URLs, and turns taps, direction buttons and scan toggles into camctrl.cgi requests sent through
 * callProxyUrl. A tap becomes a relative seek from the view centre, and direction buttons map to
 * fixed move codes at a fixed pan and tilt speed. The two scan flags carry state between calls, so
 * the same scan action alternates between starting and stopping a patrol. Actions not handled here
 * fall back to VivoTek.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class LevelOne6020 extends VivoTek {
	
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.levelone";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "Level One";
	}
	
	@Override
	public boolean supportAudio() {
		return true;
	}
	
	@Override
	public String getAudioUrl() {
		// Audio comes from the same RTSP path as the H264 URL, and both use config.rtspPort.
		return getRTSPUrl(config.rtspPort) + "/live1.sdp";
	}
	
	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}
	
	@Override
	public String getH264StreamUrl() {
		return getRTSPUrl(config.rtspPort) + "/live1.sdp";
	}
	
	@Override
	public boolean supportH264() {
		return false;
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/imagep/picture.jpg",
				config.host, config.port);
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO CENTER";
	}
	
	
	@Override
	public void onMoveTo(Point p, int width, int height) {
		int centerX = width / 2;
		int centerY = height / 2;
		int tapX = p.x;
		int tapY = p.y;
		// Direction depends on which side of the centre the tap falls; a tap exactly on the centre
		// line counts as right or down.
		String seekH = tapX >= centerX ? "seek_right" : "seek_left";
		String seekV = tapY >= centerY ? "seek_down" : "seek_up";
		// Distance from the centre is rescaled to a 640 by 480 frame with integer division. For
		// example, a 320x240 view tapped at (240, 60) gives seek_right=160 and seek_up=120. Taps
		// inside the view keep the offsets within 0..320 and 0..240, and a zero width or height
		// throws ArithmeticException.
		int offsetX = Math.abs(tapX - centerX) * 640 / width;
		int offsetY = Math.abs(tapY - centerY) * 480 / height;
		// rnd gets a fresh UUID, so every command URL is unique.
		callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/camctrl.cgi?seek=3&{2}={3}&{4}={5}&rnd={6}",
						config.host,
						config.port,
						seekH,
						offsetX,
						seekV,
						offsetY, 
						UUID.randomUUID().toString()));
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/camctrl.cgi?move=2&speedpan=30&speedtilt=30&rnd={2}",
					config.host,
					config.port,
					UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/camctrl.cgi?move=4&speedpan=30&speedtilt=30&rnd={2}",
					config.host,
					config.port,
					UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/camctrl.cgi?move=1&speedpan=30&speedtilt=30&rnd={2}",
					config.host,
					config.port,
					UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/camctrl.cgi?move=5&speedpan=30&speedtilt=30&rnd={2}",
					config.host,
					config.port,
					UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/camctrl.cgi?move=3&speedpan=30&speedtilt=30&rnd={2}",
					config.host,
					config.port,
					UUID.randomUUID().toString()));
			break;
		case HORIZONTAL_SCAN:
			// The first scan action starts a pan patrol and sets the flag; the next one sends the
			// stop request and clears both scan flags.
			if (IsHorizontalScaning) {
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/camctrl.cgi?auto=7&panBtn=0&rnd={2}",
						config.host,
						config.port,
						UUID.randomUUID().toString()));
				ReSetMovingIndicators(false);
			} else {
				IsHorizontalScaning = true;
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/camctrl.cgi?auto=6&speedapp=10&panBtn=1&patrolBtn=0&trackingBtn=0&rnd={2}",
						config.host,
						config.port,
						UUID.randomUUID().toString()));
			}
			break;
		case VERTICAL_SCAN:
			// Vertical scan stops with the same auto=7 request as horizontal scan.
			if (IsVeticalScaning) {
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/camctrl.cgi?auto=7&panBtn=0&rnd={2}",
						config.host,
						config.port,
						UUID.randomUUID().toString()));
				ReSetMovingIndicators(false);
			} else {
				IsVeticalScaning = true;
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/camctrl.cgi?auto=8&speedpatrol=10&patrolcycle=3&patrolBtn=1&trackingBtn=0&panBtn=0&rnd={2}",
						config.host,
						config.port,
						UUID.randomUUID().toString()));
			}
			break;
		default:
			super.onCameraAction(action);
		}
	}

	/**
	 * Both flags are set together, so stopping either scan marks both as stopped.
	 */
	protected void ReSetMovingIndicators(boolean newIndicator) {
		IsHorizontalScaning = IsVeticalScaning = newIndicator;
	}

	protected boolean IsVeticalScaning;
	protected boolean IsHorizontalScaning;

}
