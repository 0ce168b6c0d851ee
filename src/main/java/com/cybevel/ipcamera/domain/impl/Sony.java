/*
 * Controls a pan-tilt-zoom camera by posting parameter strings to command/ptzf.cgi through
 * sendControl. A directional move is followed by an async stopMoving. Zoom schedules its own
 * zoom-stop and returns early. Home posts to a separate preset endpoint and schedules no stop. The
 * quality string is placed in the stream URL's speed parameter. sendControl and stopMoving are
 * protected so a subclass can change the command format while keeping this dispatch.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Sony extends BaseCameraProxy {
	@Override
	public String ClarityQuality() {
		return "0";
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
		return "5";
	}

	/**
	 * This is an empty hook called from stopMoving, and subclasses may override it.
	 */
	protected void ReSetMovingIndicators(boolean scanning) {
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

		return MessageFormat.format("http://{0}:{1}/oneshotimage.jpg",
				config.host, config.port);
	}

	@Override
	public String getStreamUrl() {

		return MessageFormat.format("http://{0}:{1}/image?speed={2}",
				config.host, config.port, getCameraQualityStr());
	}

	@Override
	public void onCameraAction(CameraAction action) {
		switch (action) {
			case MOVE_UP:
				sendControl("Move=up,5");
				break;
			case MOVE_DOWN:
				sendControl("Move=down,5");
				break;
			case MOVE_LEFT:
				sendControl("Move=left,5");
				break;
			case MOVE_RIGHT:
				sendControl("Move=right,5");
				break;
			case MOVE_HOME:
				postAction(MessageFormat.format(
						"http://{0}:{1}/command/presetposition.cgi", config.host,
						config.port), "HomePos=ptz-recall");
				return;
			case ZOOM_IN:
				sendControl("Move=tele,4");
				asyncCommand(new Runnable() {
					@Override
					public void run() {
						sendControl("Move=stop,zoom");
					}
				});
				return;
			case ZOOM_OUT:
				sendControl("Move=wide,4");
				asyncCommand(new Runnable() {
					@Override
					public void run() {
						sendControl("Move=stop,zoom");
					}
				});
				return;
			// Unmapped actions are not passed to the base class; they fall through and still
			// schedule a stop.
			default:
				break;
		}

		// Only the four directions reach this point, since the home and zoom cases return early.
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				stopMoving();
			}
		});

	}

	@Override
	public void onMoveTo(Point point, int width, int height) {
		int centerX = width / 2;
		int centerY = height / 2;
		// The offsets are measured from the view centre and then scaled to the configured camera
		// size. For example, on a 320x240 view with size "640x480", a tap at (240, 60) gives (80,
		// -60), scaled to (160, -120). That sends "AreaZoom=160,-120,0,0".
		int posX = point.x - centerX;
		int posY = point.y - centerY;
		String[] sizes = getCameraSizeStr().split("x");
		int targetX = posX * Integer.parseInt(sizes[0]) / width;
		int targetY = posY * Integer.parseInt(sizes[1]) / height;
		sendControl(MessageFormat.format("AreaZoom={0},{1},0,0", targetX,
				targetY));
	}

	protected void sendControl(String controlStr) {
		postAction(MessageFormat.format("http://{0}:{1}/command/ptzf.cgi",
				config.host, config.port), controlStr);
	}

	protected void stopMoving() {
		sendControl("Move=stop,motor");
		ReSetMovingIndicators(false);
	}

}
