/*
 * Drives an MJPEG camera through one media CGI. Moves, scans and presets are sent as code/value
 * pairs by sendControl, which also puts the encoded user and password in the query. A direction
 * press sends code 2 and then queues code 3 with the same value through asyncCommand, while scans
 * toggle using the two flags.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class Tenvis extends BaseCameraProxy {
	/**
	 * A flag is set when its scan starts. ReSetMovingIndicators clears both flags together, so
	 * stopping either scan clears both.
	 */
	protected boolean IsVeticalScaning;
	protected boolean IsHorizontalScaning;
	int cmd = 0;

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch (action) {
			case MOVE_LEFT:
				cmd = 3;
				sendControl(2, cmd);
				break;
			case MOVE_RIGHT:
				cmd = 4;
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
		// stop the movement started above
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				sendControl(3, cmd);
			}
		});
	}

	protected void ReSetMovingIndicators(boolean scanning) {
		IsVeticalScaning = scanning;
		IsHorizontalScaning = scanning;
	}

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}

    @Override
    public int getPresetNumber() {
        return 6;
    }

    @Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/media/?action=snapshot", this.getHost(), this.getPort());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/media/?action=stream", this.getHost(), this.getPort());
	}

    @Override
	public void onPreset(int index) {
		sendControl(13, index);
	}

	protected void sendControl(int code, int value) {
        callProxyUrl(MessageFormat.format(
                "http://{0}:{1}/media/?action=cmd&user={2}&pwd={3}&code={4}&value={5}",
                this.getHost(),
                this.getPort(),
                this.config.getEncUser(),
                this.config.getEncPassword(),
                code,
                value));
	}

	@Override
	public void onMoveTo(Point point, int width, int height) {
		Integer[][] codes = new Integer[][] {
                {6, 1, 5},
                {3, 0, 4},
                {8, 2, 7}
        };
        // The view is split into a 3x3 grid. In a 300x240 view, x 250 gives column 2 and y 10
        // gives row 0, so code 5 is sent. x must stay below width and y below height, and the
        // centre cell (0) sends nothing.
        int column = point.x * 3 / width;
        int row = point.y * 3 / height;
		final Integer cmd = codes[row][column];
		if(cmd == 0){
			return;
		}
		sendControl(2, cmd);
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				sendControl(3, cmd);
			}
		});
	}

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

}
