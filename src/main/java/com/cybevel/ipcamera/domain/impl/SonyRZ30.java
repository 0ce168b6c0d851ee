/*
 * Keeps Sony's action dispatch but changes the command format. sendControl wraps each hex string
 * as "visca=..." and posts it to ptzf.cgi through PostCommand. stopMoving sends its own stop
 * string. onMoveTo and onPreset are replaced with absolute-position and preset-recall commands.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy.CameraAction;

import java.text.MessageFormat;

public class SonyRZ30 extends Sony {

	/**
	 * This posts the string as given. The visca= prefix is added only by sendControl and
	 * stopMoving.
	 */
	private void PostCommand(String CmdLine) {
		postAction(MessageFormat.format("http://{0}:{1}/command/ptzf.cgi",
				config.host, config.port), CmdLine);
	}

	@Override
	public void onCameraAction(CameraAction action) {
		switch (action) {
			case MOVE_UP:
				sendControl("8101060103030302FF");
				break;
			case MOVE_DOWN:
				sendControl("8101060103030301FF");
				break;
			case MOVE_LEFT:
				sendControl("8101060103030203FF");
				break;
			case MOVE_RIGHT:
				sendControl("8101060103030103FF");
				break;
			case MOVE_HOME:
				// Home returns early, so no stop is scheduled after it.
				sendControl("81010604FF");
				return;
			case ZOOM_IN:
				sendControl("8101040724FF");
				asyncCommand(new Runnable() {
					@Override
					public void run() {
						sendControl("8101040700FF");
					}
				});
				return;
			case ZOOM_OUT:
				sendControl("8101040734FF");
				asyncCommand(new Runnable() {
					@Override
					public void run() {
						sendControl("8101040700FF");
					}
				});
				return;
			default:
				break;
		}

		asyncCommand(new Runnable() {
			@Override
			public void run() {
				stopMoving();
			}
		});

	}

	@Override
	public void onMoveTo(Point point, int width, int height) {
		// The tap is scaled from the top-left corner to a fixed 640x480 frame, not to the
		// configured size. For example, x 100 on a 320-wide view becomes 200.
		int clicked_x = (int) (point.x * 640D / width);
		int clicked_y = (int) (point.y * 480D / height);
		PostCommand(MessageFormat.format("directPT={0},{1}", clicked_x,
				clicked_y));
	}

	@Override
	public void onPreset(int number) {
		// The preset is 1-based on input. For example, 3 becomes "8101043F0202FF".
		String cmd = MessageFormat.format("8101043F020{0}FF", number - 1);
		sendControl(cmd);
	}

	@Override
	protected void sendControl(String controlStr) {
		PostCommand("visca=" + controlStr);
	}

	@Override
	protected void stopMoving() {
		PostCommand("visca=" + "8101060103030303FF");
		ReSetMovingIndicators(false);
	}
}
