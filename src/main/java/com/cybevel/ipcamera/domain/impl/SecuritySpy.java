/*
 * Builds stream URLs for a camera served through a video server that can host several cameras, and
 * sends pan, tilt, zoom and home requests to its ++ptz/command endpoint. It supplies three
 * resolution strings and three quality strings. getStreamUrl splits the size string chosen by the
 * base class at 'x' and also uses the base class quality string. Every URL ends with a random
 * UUID, so no two generated URLs are the same. validateConfig requires a numeric camera number,
 * and the control URLs use that number directly.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class SecuritySpy extends BaseCameraProxy
{

	@Override
	public String ClarityQuality()
	{
		return "100";
	}

	@Override
	public String LargeResolution()
	{
		return "640x480";
	}

	@Override
	public String MediumResolution()
	{
		return "320x240";
	}

	@Override
	public String MotionQuality()
	{
		return "10";
	}

	@Override
	public String SmallResolution()
	{
		return "160x120";
	}

	@Override
	public String StandardQuality()
	{
		return "60";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType()
	{
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl()
	{
		// Snapshots reuse the stream URL, so a snapshot gets a fresh UUID as well.
		return getStreamUrl();
	}

	@Override
	public String getStreamUrl()
	{

		// The stream falls back to camera 1 when none is configured. The control commands below
		// have no such fallback.
		String cameraNo = "1";
		if(!TextUtils.isEmpty(config.cameraNo))
		{
			cameraNo = config.cameraNo;
		}
		// The size string must have the form WIDTHxHEIGHT. For example, "640x480" gives
		// width=640&height=480.
		String[] sizes = getCameraSizeStr().split("x");
		// The camera number is argument {6}, the seventh argument, even though it appears first in
		// the query.
		return MessageFormat
				.format("http://{0}:{1}/++video?cameraNum={6}&width={2}&height={3}&quality={4}&{5}",
						config.host, config.port, sizes[0], sizes[1], getCameraQualityStr(),
						UUID.randomUUID().toString(),cameraNo);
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
				// Each command differs only in its numeric command value. Zoom in and zoom out are
				// handled here as well as the moves.
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=3&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case MOVE_DOWN:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=4&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case MOVE_LEFT:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=1&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case MOVE_RIGHT:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=2&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case MOVE_HOME:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=7&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case ZOOM_IN:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=5&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			case ZOOM_OUT:
				callProxyUrl(MessageFormat
						.format("http://{0}:{1}/++ptz/command?cameraNum={2}&command=6&{3}",
								config.host, config.port, config.cameraNo, UUID.randomUUID()
										.toString()));
				break;
			default:
				super.onCameraAction(action);
				break;
		}
	}

	@Override
	public void validateConfig() throws CameraConfigValidateException
	{
		// The base class checks run first. After that, cameraNo must be non-empty and contain
		// digits only, so "2" passes while "" or "2a" throw with a message for the user.
		super.validateConfig();

		if (TextUtils.isEmpty(config.cameraNo))
		{
			throw new CameraConfigValidateException("Camera no cannot be empty.");
		}

		if (!TextUtils.isDigitsOnly(config.cameraNo))
		{
			throw new CameraConfigValidateException(
					"Camera no must be integer.");
		}
	}

}
