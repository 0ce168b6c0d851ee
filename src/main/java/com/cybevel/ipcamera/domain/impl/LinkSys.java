/*
 * Controls an MJPEG camera with pan and tilt over ptctrl.cgi. The stream URL carries
 * getCameraQualityStr() as its Speed parameter plus a random UUID, and the three quality overrides
 * return numeric strings. Taps are mapped onto a 3x3 grid of actions. onMoveTo sends diagonals
 * directly and passes everything else to onCameraAction, which handles the four directions, home
 * and both scans, and defers other actions to BaseCameraProxy.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class LinkSys extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}
	
	@Override
	public String StandardQuality() {
		return "20";
	}
	
	@Override
	public String ClarityQuality() {
		return "30";
	}
	
	@Override
	public String MotionQuality() {
		return "5";
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/img/mjpeg.cgi?Speed={2}&{3}",
				config.host, config.port, getCameraQualityStr(),
				UUID.randomUUID().toString());
	}
	
	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}
	
	
	
	@Override
	public void onMoveTo(Point p, int width, int height) throws NotImplementException {
		ICameraProxy.CameraAction[][] actionMatrix = {
				{
					ICameraProxy.CameraAction.MOVE_UPLEFT,
					ICameraProxy.CameraAction.MOVE_UP,
					ICameraProxy.CameraAction.MOVE_UPRIGHT
				},
				{
					ICameraProxy.CameraAction.MOVE_LEFT,
					ICameraProxy.CameraAction.NULL,
					ICameraProxy.CameraAction.MOVE_RIGHT
				},
				{
					ICameraProxy.CameraAction.MOVE_DOWNLEFT,
					ICameraProxy.CameraAction.MOVE_DOWN,
					ICameraProxy.CameraAction.MOVE_DOWNRIGHT
				}
		};
		// Row and column are the tap's third of the height and width. For example, (600, 50) in a
		// 640x480 view gives row 0 and column 2, which is MOVE_UPRIGHT. Points must lie within
		// [0,width) and [0,height), or an index reaches 3 and throws.
		ICameraProxy.CameraAction action = actionMatrix[p.y * 3 / height][p.x * 3 / width];
		switch (action) {
		case MOVE_UPLEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=UL,10", 
					config.host, config.port));
			break;
		case MOVE_UPRIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=UR,10", 
					config.host, config.port));
			break;
		case MOVE_DOWNLEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=DL,10", 
					config.host, config.port));
			break;
		case MOVE_DOWNRIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=DR,10", 
					config.host, config.port));
			break;
		// Cardinal cells go to onCameraAction, and the centre cell's NULL action ends up in the
		// base class handler.
		default:
			onCameraAction(action);
		}
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=L,10&{2}", 
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=R,10&{2}", 
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=U,10&{2}", 
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=D,10&{2}", 
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?mv=H&{2}", 
					config.host, config.port, UUID.randomUUID().toString()));
			break;
		case HORIZONTAL_SCAN:
			// Scans are requested as preset moves, so no scan state is kept and a repeat sends the
			// same request.
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?preset=move,102", 
					config.host, config.port));
			break;
		case VERTICAL_SCAN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/pt/ptctrl.cgi?preset=move,101", 
					config.host, config.port));
			break;
		default:
			super.onCameraAction(action);
		}
	}

}
