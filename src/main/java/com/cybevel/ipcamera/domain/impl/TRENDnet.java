/*
 * Drives a pan/tilt camera with degree-based CGI moves and streams MJPEG. Button actions send
 * fixed steps: 15 degrees horizontally and 3 vertically. A tap is turned into a step on each axis,
 * proportional to its distance from the window centre, of at most 32 and 6 degrees, sent through
 * MoveDegree. Presets use their own URL, and unhandled actions fall back to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class TRENDnet extends BaseCameraProxy {
	
	/**
	 * Sends one relative move. Callers pass a non-negative degree and carry the sign in the
	 * direction word.
	 */
	protected void MoveDegree(String direction, int degreeVal) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd={2}&Degree={3}", config.host, config.port, direction, degreeVal));
	}
	
	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/video/mjpg.cgi?{2}", config.host, config.port, UUID.randomUUID().toString());
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/cgi/jpg/image.cgi", config.host, config.port);
	}

	@Override
	public void onMoveTo(Point positionInWindow, int windowWidth, int windowHeight) throws NotImplementException {
		int centerH = windowWidth/2;
		int centerV = windowHeight/2;
		// Offsets are scaled to about -1..1 from the window centre, with the vertical axis
		// inverted so that up is positive.
		double dH = (double)(positionInWindow.x-centerH)/centerH;
		double dV = (double)(centerV-positionInWindow.y)/centerV;
		// The cast truncates toward zero. For example, in a 640x480 window a tap at (480, 60)
		// gives dH = 160/320 = 0.5, which is 16 degrees right, and dV = 180/240 = 0.75, which is
		// 4.5 truncated to 4 degrees up.
		int degreeH = (int)(dH * 32.0);
		int degreeV = (int)(dV * 6.0);
		String directionH = degreeH > 0 ? "right" : "left";
		String directionV = degreeV > 0 ? "up" : "down";
		degreeH = Math.abs(degreeH);
		degreeV = Math.abs(degreeV);
		// An axis whose step truncates to 0 sends no request, so a tap close to the centre may not
		// move the camera at all.
		if (degreeH != 0)	MoveDegree(directionH,degreeH);
		if (degreeV != 0)   MoveDegree(directionV,degreeV);
	}
	
	@Override
	public void onPreset(int presetNo) {
		// Preset numbers count from 1 here and from 0 in the p parameter, so preset 1 sends
		// move=p0.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/users/ptctl.cgi?move=p{2}&{3}", config.host, config.port, presetNo-1, UUID.randomUUID().toString()));
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException  {
	
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd=left&Degree=15&{2}" , config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd=right&Degree=15&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd=up&Degree=3&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=movedegree&Cmd=down&Degree=3&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/admin/ptctrl.cgi?action=move&Cmd=home&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
			break;
		}
	
		
	}

}
