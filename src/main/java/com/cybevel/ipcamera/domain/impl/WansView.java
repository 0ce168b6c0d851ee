/*
 * Camera proxy that drives pan/tilt through decoder_control.cgi with no credentials in the URL. It
 * streams MJPEG with the rate taken from getCameraQualityStr. Every control and stream URL ends in
 * a random UUID, and onCameraAction sends each command twice in a row. The scan flags are private
 * and toggled separately, so each scan action alternates between start and stop on its own.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class WansView extends BaseCameraProxy {
	private boolean IsVeticalScaning;
	private boolean IsHorizontalScaning;

	@Override
	public String ClarityQuality() {
		return "0";
	}

	@Override
	public String MotionQuality() {
		return "11";
	}
	@Override
	public String StandardQuality() {
		return "1";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/tmpfs/auto.jpg", getHost(), getPort());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/videostream.cgi?rate={2}&{3}", getHost(), getPort(), getCameraQualityStr(), UUID.randomUUID().toString());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch(action) {
		case MOVE_LEFT:
			//控件接口方向是反的
			sendControl(5, 6);
			sendControl(5, 6);
			break;
		case MOVE_RIGHT:
			//控件接口方向是反的
			sendControl(5, 4);
			sendControl(5, 4);
			break;
		case MOVE_UP:
			//控件接口方向是反的
			sendControl(1, 2);
			sendControl(1, 2);
			break;
		case MOVE_DOWN:
			//控件接口方向是反的
			sendControl(1, 0);
			sendControl(1, 0);
			break;
		case MOVE_HOME:
			sendControl(1, 25);
			sendControl(1, 25);
			break;
		case HORIZONTAL_SCAN:
			// The first press sets the flag and sends 28 twice; the next clears it and sends 29
			// twice. The vertical flag is never touched here.
			if(IsHorizontalScaning){
				IsHorizontalScaning = false;
				sendControl(29);
				sendControl(29);
			} else {
				IsHorizontalScaning = true;
				sendControl(28);
				sendControl(28);
			}
			break;
		case VERTICAL_SCAN:
			if(IsVeticalScaning){
				IsVeticalScaning = false;
				
				sendControl(27);
				sendControl(27);
			} else {
				IsVeticalScaning = true;
				
				sendControl(26);
				sendControl(26);
			}
			
			break;
		default:
			// Zoom and any other action not listed go to BaseCameraProxy's handling.
			super.onCameraAction(action);
			break;
		}
	}

	protected void sendControl(int command) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?command={2}&rnd={3}", getHost(), getPort(), command, UUID.randomUUID().toString()));
	}
	
	/**
	 * Takes onestep first and command second, the reverse of Vstarcam6836's two-argument overload.
	 */
	protected void sendControl(int onestep, int command) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?onestep={2}&command={3}&rnd={4}", getHost(), getPort(), onestep, command, UUID.randomUUID().toString()));
	}

}
