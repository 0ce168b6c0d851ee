/*
 * Drives a Yudor camera over its CGI interface on channel 0: MJPEG from GetData.cgi, stills from
 * GetImage.cgi, and audio over RTSP on config.rtspPort, which is why requireRtspPort is true. Pan,
 * tilt and zoom send a SetPTZ.cgi start command followed by a Stop handed to asyncCommand, while
 * home, presets and scans send a single request. The scan flag persists across calls, so a scan
 * button alternates between starting a patrol and stopping it.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class Yudor extends BaseCameraProxy {
	/**
	 * In this class only the horizontal flag is ever set, for both scan directions; the vertical
	 * flag is written only by ReSetMovingIndicators.
	 */
	protected boolean IsHorizontalScaning;
	protected boolean IsVeticalScaning;

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/GetImage.cgi?CH={2}&Size={3}", config.host, config.port, 0,
				getCameraSizeStr());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/GetData.cgi?CH={2}&Codec=jpeg&Size={3}", config.host,
				config.port, 0, getCameraSizeStr());
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}

	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.StandardRTSP;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/", config.host, config.rtspPort);
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		// Moves and zooms break out to the queued Stop below, as does any unlisted action; home
		// and the scans return before it.
		switch (action) {
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=UpStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;

		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=DownStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;

		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=LeftStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;

		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=RightStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;

		case MOVE_HOME:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=Home&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			return;
		// Both scan actions share one patrol: the first press starts it and sets the flag, and the
		// next press of either sends Stop and clears both flags.
		case HORIZONTAL_SCAN:
		case VERTICAL_SCAN:
			if (IsHorizontalScaning) {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=Stop&rnd={2}", config.host,
						config.port, UUID.randomUUID().toString()));
				ReSetMovingIndicators(false);
				return;
			} else {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=PatrolStart&rnd={2}", config.host,
						config.port, UUID.randomUUID().toString()));
				IsHorizontalScaning = true;
				return;
			}
			
		case ZOOM_IN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=ZoomInStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;

		case ZOOM_OUT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=ZoomOutStart&rnd={2}", config.host,
					config.port, UUID.randomUUID().toString()));
			break;
			
		default:
			break;
		}

		asyncCommand(new Runnable() {
			@Override
			public void run() {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=Stop&rnd={2}", config.host,
						config.port, UUID.randomUUID().toString()));
			}
		});
	}

	@Override
	public void onMoveTo(Point point, int imgWidth, int imgHeight) {
		// Diagonals are handled here; any other command from getMovetoCommand goes to
		// onCameraAction, which queues its own Stop, so returning avoids a second one.
		ICameraProxy.CameraAction command = getMovetoCommand(point, imgWidth, imgHeight);
		switch (command) {
		case MOVE_UPLEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/SetPTZ.cgi?Dir=UpLeftStart&rnd={2}", config.host, config.port,
					UUID.randomUUID().toString()));
			break;

		case MOVE_UPRIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/SetPTZ.cgi?Dir=UpRightStart&rnd={2}", config.host, config.port,
					UUID.randomUUID().toString()));
			break;

		case MOVE_DOWNLEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/SetPTZ.cgi?Dir=DownLeftStart&rnd={2}", config.host, config.port,
					UUID.randomUUID().toString()));
			break;

		case MOVE_DOWNRIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/SetPTZ.cgi?Dir=DownRightStart&rnd={2}", config.host, config.port,
					UUID.randomUUID().toString()));
			break;

		default:
			onCameraAction(command);
			return;
		}

		asyncCommand(new Runnable() {
			@Override
			public void run() {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?Dir=Stop&rnd={2}", config.host,
						config.port, UUID.randomUUID().toString()));
			}
		});
	}

	@Override
	public void onPreset(int index) {
		// The index goes straight into the direction name, so preset 3 sends Dir=Point3.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH=0&Dir=Point{2}&rnd={3}", config.host,
				config.port, index, UUID.randomUUID().toString()));
	}

	/**
	 * Sets both scan flags to the same value; the callers here pass false to end a scan.
	 */
	protected void ReSetMovingIndicators(boolean scanning) {
		IsVeticalScaning = scanning;
		IsHorizontalScaning = scanning;
	}

	@Override
	public String getCameraProductDesc() {
		return "Yudor";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.yudor";
	}

	/**
	 * Width-by-height strings for the large, medium and small resolution choices.
	 */
	@Override
	public String LargeResolution() {
		return "1280x720";
	}

	@Override
	public String MediumResolution() {
		return "640x480";
	}

	@Override
	public String SmallResolution() {
		return "320x240";
	}
}
