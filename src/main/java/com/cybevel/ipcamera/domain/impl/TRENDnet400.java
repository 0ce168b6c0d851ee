/*
 * Controls a camera whose pan/tilt is driven by form posts to a single control CGI instead of the
 * parent's degree URLs. It adds 16 kHz WAVE audio and its own MJPEG and still-image paths. Button
 * actions post one single-step move code. A tap is reduced by getMovetoCommand to a direction
 * action, and a diagonal becomes two successive single moves. Presets post a zero-based position,
 * and horizontal scan alternates between two swing modes using a press counter.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class TRENDnet400 extends TRENDnet {
	
	@Override
	public boolean supportAudio() {
		return true;
	}
	
	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.WAVE;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/audio.cgi", config.host, config.port);
	}

	@Override
	public int getAudioSampleRate() {
		return 16000;
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/MJPEG.CGI?{2}", config.host, config.port, UUID.randomUUID().toString());
	}
	
	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/IMAGE.JPG", config.host, config.port);
	}
	
	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.trendnet";
	}
	
	@Override
	public String getCameraProductDesc() {
		return "TRENDnet";
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException  {
		switch (action) {
		case MOVE_LEFT:
			// Each move is a single step of 1 degree. Only the PanTiltSingleMove code differs, and
			// it picks the direction named in the case label.
			sendControl("PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=3");
			break;
		case MOVE_RIGHT:
			sendControl("PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=5");
			break;
		case MOVE_UP:
			sendControl("PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=1");
			break;
		case MOVE_DOWN:
			sendControl("PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=7");
			break;
		case MOVE_HOME:
			sendControl("PanSingleMoveDegree=1&TiltSingleMoveDegree=1&PanTiltSingleMove=4");
			break;
		case HORIZONTAL_SCAN:
			// Even counts send swing mode 2 and odd counts send mode 0, so presses alternate: the
			// first sends 2, the second 0 and the third 2 again.
			if (HORIZONTAL_SCAN_count%2 == 0) sendControl("PanTiltSwingMode=2");
			else sendControl("PanTiltSwingMode=0");
			HORIZONTAL_SCAN_count++;
			break;
		default:
			super.onCameraAction(action);
			break;
		}
	}

	/**
	 * Counts scan presses on this instance, and only its parity is used. Wrapping past
	 * Integer.MAX_VALUE (odd) to MIN_VALUE (even) keeps the alternation.
	 */
	int HORIZONTAL_SCAN_count = 0;
	
	@Override
	public void onMoveTo(Point positionInWindow, int windowWidth, int windowHeight) throws NotImplementException {
		// Diagonals are sent as a horizontal step followed by a vertical step, as two separate
		// posts. Any other result goes straight to onCameraAction, whose default case passes
		// unknown actions up to TRENDnet.
		ICameraProxy.CameraAction action = getMovetoCommand(positionInWindow, windowWidth, windowHeight);
		switch (action) {
		case MOVE_UPLEFT:
			onCameraAction(ICameraProxy.CameraAction.MOVE_LEFT);
			onCameraAction(ICameraProxy.CameraAction.MOVE_UP);
			break;
		case MOVE_UPRIGHT:
			onCameraAction(ICameraProxy.CameraAction.MOVE_RIGHT);
			onCameraAction(ICameraProxy.CameraAction.MOVE_UP);
			break;
		case MOVE_DOWNLEFT:
			onCameraAction(ICameraProxy.CameraAction.MOVE_LEFT);
			onCameraAction(ICameraProxy.CameraAction.MOVE_DOWN);
			break;
		case MOVE_DOWNRIGHT:
			onCameraAction(ICameraProxy.CameraAction.MOVE_RIGHT);
			onCameraAction(ICameraProxy.CameraAction.MOVE_DOWN);
			break;
		default:
			onCameraAction(action);
		}
	}

	@Override
	public void onPreset(int presetNo) {
		// Preset numbers count from 1 here and from 0 on the camera, so preset 3 posts
		// PanTiltPresetPositionMove=2.
		sendControl("PanTiltPresetPositionMove="+(presetNo-1));
	}
	
	/**
	 * Every control request on this model goes through postAction, with the parameters sent as the
	 * POST body.
	 */
	protected void sendControl(String controlPost) {
		postAction(MessageFormat.format("http://{0}:{1}/PANTILTCONTROL.CGI", config.host, config.port), controlPost);
	}
}
