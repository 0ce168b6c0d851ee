/*
 * Controls a pan-tilt camera through CGI query strings: video.cgi returns MJPEG for the stream and
 * JPEG for snapshots. Up, down, left, right, home and numbered presets become ptz.cgi requests
 * sent with callProxyUrl. Every other action is passed to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Samsung extends BaseCameraProxy
{
	@Override
	public StreamFactory.StreamType getCameraStreamType()
	{
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl()
	{
		return MessageFormat.format("http://{0}:{1}/cgi-bin/video.cgi?msubmenu=jpg",
				config.host, config.port);
	}

	@Override
	public String getStreamUrl()
	{
		return MessageFormat.format("http://{0}:{1}/cgi-bin/video.cgi?msubmenu=mjpg",
				config.host, config.port);
	}

	@Override
	public String getTapToCenterDesc()
	{
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(CameraAction action) throws NotImplementException
	{
		switch (action)
		{
			case MOVE_UP:
				// Each direction is sent at speed=1. Only the move value changes between the four
				// cases.
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/ptz.cgi?move=up&speed=1", config.host,
						config.port));
				break;
			case MOVE_DOWN:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/ptz.cgi?move=down&speed=1", config.host,
						config.port));
				break;
			case MOVE_LEFT:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/ptz.cgi?move=left&speed=1", config.host,
						config.port));
				break;
			case MOVE_RIGHT:
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/ptz.cgi?move=right&speed=1",
						config.host, config.port));
				break;
			case MOVE_HOME:
				// Home is preset number 0, on the same movepresetno parameter that onPreset fills
				// with the caller's number.
				callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/cgi-bin/ptz.cgi?movepresetno=0", config.host,
						config.port));
				break;
			default:
				super.onCameraAction(action);
				break;
		}
	}

	@Override
	public void onPreset(int number)
	{
		// The number is sent unchanged, so preset buttons and home share one numbering, with home
		// at 0.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/cgi-bin/ptz.cgi?movepresetno={2}", config.host,
				config.port, number));
	}

}
