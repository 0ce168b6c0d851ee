package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;

/**
 * Same as FosCam with pan reversed: left and right actions are swapped, and every other action
 * passes through unchanged.
 */
public class FosCam8918 extends FosCam {

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		// pan direction is mirrored on this model
		switch (action) {
		case MOVE_LEFT:
			super.onCameraAction(ICameraProxy.CameraAction.MOVE_RIGHT);
			return;
		case MOVE_RIGHT:
			super.onCameraAction(ICameraProxy.CameraAction.MOVE_LEFT);
			return;
		}

		super.onCameraAction(action);
	}

	@Override
	public void onMoveTo(Point selection, int width, int height) {
		// pan direction is mirrored on this model
		Integer[][] commands = new Integer[][] {
				new Integer[] { 91, 0, 90 },
				new Integer[] {  6, 1,  4 },
				new Integer[] { 93, 2, 92 },
		};

		// Same grid mapping and bounds as FosCam.onMoveTo. Only the left and right columns of the
		// table are swapped.
		int x = selection.x * 3 / width;
		int y = selection.y * 3 / height;

		int cmd = commands[y][x];
		sendControl(cmd);
		if (cmd == 1) // center tapped: stop command sent, so clear the scanning flags
			ReSetMovingIndicators(false);
		else
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl(1);
				}
			});
	}
}
