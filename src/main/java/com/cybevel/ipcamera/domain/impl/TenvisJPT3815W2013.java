/*
 * Adjusts the parent for a model whose media CGI takes commands without user and password and
 * whose left and right codes are swapped (left 4, right 3). Streams, snapshots and presets are
 * inherited.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;

import java.text.MessageFormat;

public class TenvisJPT3815W2013 extends Tenvis {

	/**
	 * Drops the user and pwd parameters the parent sends. The inherited onPreset also reaches the
	 * camera through this override.
	 */
	@Override
	protected void sendControl(int code, int value) {
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/media/?action=cmd&code={2}&value={3}",
				this.getHost(),
				this.getPort(),
				code,
				value));
	}

    /**
     * This cmd hides the parent's field. The overriding onCameraAction and its queued stop use
     * only this one.
     */
    int cmd = 0;
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch (action) {
			case MOVE_LEFT:
				cmd = 4;
				sendControl(2, cmd);
                break;
			case MOVE_RIGHT:
				cmd = 3;
				sendControl(2, cmd);
                break;
			case MOVE_UP:
				cmd = 1;
				sendControl(2, cmd);
                break;
			case MOVE_DOWN:
				cmd = 2;
				sendControl(2, cmd);
                break;
            case HORIZONTAL_SCAN:
                if(IsHorizontalScaning) {
                    sendControl(3, 9);
                    ReSetMovingIndicators(false);
                    return;
                }
                IsHorizontalScaning = true;
                sendControl(2, 9);
                return;
            case VERTICAL_SCAN:
                if(IsVeticalScaning) {
                    sendControl(3, 10);
                    ReSetMovingIndicators(false);
                    return;
                }
                IsVeticalScaning = true;
                sendControl(2, 10);
                return;
            default:
				break;
		}
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				sendControl(3, cmd);
			}
		});
	}

	@Override
	public void onMoveTo(Point point, int width, int height) {
		// The middle row is swapped against the parent grid. A left-centre tap sends 4 and then
		// queues a stop with 4, and the centre cell sends nothing.
		Integer[][] codes = new Integer[][] {
                {6, 1, 5},
                {4, 0, 3},
                {8, 2, 7}};
        int column = point.x * 3 / width;
        int row = point.y * 3 / height;
		final Integer cmd = codes[row][column];

		if (cmd != 0) {
			sendControl(2, cmd);
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl(3, cmd);
				}
			});
		}
	}

}
