/*
 * Drives a camera that serves JPEG snapshots from /snap.jpg and takes pan, tilt, zoom and preset
 * commands as hex payload strings. Button actions and presets go through sendControl to rcp.xml,
 * while tap-to-move in onMoveTo sends its payload on a /PTZ+ path. Each movement is followed by a
 * stopMoving call queued through asyncCommand, which sends the stop payload and clears the two
 * scanning flags.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Bosch extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return getStreamUrl();
	}
	
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/snap.jpg?rnd={2}", config.host, config.port, java.util.UUID.randomUUID().toString());
	}
	
	/************************************
	 * Control *
	 ************************************/
	
	protected boolean IsVeticalScaning;
	/**
	 * Both flags are only ever set together, through ReSetMovingIndicators.
	 */
	protected boolean IsHorizontalScaning;

	protected void ReSetMovingIndicators(boolean value) {
		IsVeticalScaning = value;
		IsHorizontalScaning = value;
	}
	
	protected void sendControl(String controlCode) {
		// The payload is placed as-is in the query, and the rnd UUID makes each request URL
		// unique.
		String url = MessageFormat.format("http://{0}:{1}/rcp.xml?command=0x09A5&type=P_OCTET&direction=WRITE&num=1&payload={2}&rnd={3}", 
				config.host, config.port, controlCode, java.util.UUID.randomUUID().toString());
		callProxyUrl(url);
	}
	
	protected void stopMoving() {
		this.sendControl("0x88000017A4F5470006011085000000");
		ReSetMovingIndicators(false);
	}
	
	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}
	
	@Override
	public void onPreset(int no) {
		
		String code;
		// Preset 10 uses a fixed payload. For 0 to 9 the digit is appended, so preset 3 gives a
		// payload ending in 0503.
		if(no == 10)
			code= "0x88000017A4F547000201B08007050A";
		else
			//add 0 for no in 0-9
			code= "0x88000017A4F547000201B08007050" + no;
		this.sendControl(code);
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		String code = null;
		switch (action) {
			case MOVE_UP:
				code = "0x88000017A4F5470006011085008F00";
				break;
			case MOVE_DOWN:
				code = "0x88000017A4F5470006011085000F00";
				break;
			case MOVE_LEFT:
	            code = "0x88000017A4F54700060110850F0000";
				break;
			case MOVE_RIGHT:
				code = "0x88000017A4F54700060110858F0000";
				break;
			case ZOOM_IN:
				code = "0x88000017A4F5470006011085000087";
				break;
			case ZOOM_OUT:
				code = "0x88000017A4F5470006011085000007";
				break;
            default:
                break;
            }
		// Actions without a payload send nothing, yet stopMoving is still queued below.
		if (code != null)
			this.sendControl(code);
		//Prevent never stop moving
		asyncCommand(new Runnable() {
		    @Override
		    public void run() {
		        stopMoving();
		    }
		});
	}

	// The view is split into a 3x3 grid: the edge cells move the camera, the centre and corners stop it.
	@Override
	public void onMoveTo(Point point, int viewWidth, int viewHeight) {

		String[][] codes = new String[][] { new String[] { "0x88000017A4F5470006011085000000", "0x88000017A4F5470006011085008F00", "0x88000017A4F5470006011085000000" }, new String[] {
				"0x88000017A4F54700060110850F0000", "0x88000017A4F5470006011085000000", "0x88000017A4F54700060110858F0000" }, new String[] { "0x88000017A4F5470006011085000000", "0x88000017A4F5470006011085000F00", "0x88000017A4F5470006011085000000" } };
		// Integer division maps the tap to a row and column from 0 to 2. For a 300x300 view, a tap
		// at (250, 140) gives i = 140*3/300 = 1 and j = 250*3/300 = 2, the right-hand middle cell.
		int i = point.y * 3 / viewHeight, j = point.x * 3 / viewWidth;

		String code = codes[i][j];

		String url = MessageFormat.format("http://{0}:{1}/PTZ+{2}", config.host, config.port, code);
		callProxyUrl(url);
		// Taps on the stop payload only clear the flags, while other cells queue stopMoving as
		// onCameraAction does.
		if (code == "0x88000017A4F5470006011085000000")
			ReSetMovingIndicators(false);
		else {
			// Prevent never stop moving
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					stopMoving();
				}
			});
		}

	}
}
