/*
 * Controls an MJPEG camera through a cgi-bin control CGI using code/value pairs. Code 2 starts a
 * move, and a stop with code 3 and the same value is queued through asyncCommand. Scans toggle on
 * two flags that ReSetMovingIndicators clears together. It also has a home move, shifts preset
 * numbers down by one, and reads the snapshot and stream from their own CGIs.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TenvisJPT3815W2014 extends BaseCameraProxy {
    protected boolean IsVeticalScaning;
    protected boolean IsHorizontalScaning;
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
			case MOVE_HOME:
				// Home works like a direction. Value 11 is started here and then stopped by the
				// queued runnable, which reads cmd when it runs.
				cmd = 11;
				sendControl(2, cmd);
                break;
            // Other actions send nothing, but they still queue a stop with the last cmd value,
            // which is 0 before any move.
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
	public void onMoveTo(Point point, int width, int height) {
		Integer[][] codes = new Integer[][] {
                {6, 1, 5},
                {4, 0, 3},
                {8, 2, 7}};
        // Same 3x3 grid as Tenvis with left/right swapped. width and height are the view size and
        // must be greater than the point's coordinates.
        int column = point.x * 3 / width;
        int row = point.y * 3 / height;
		final Integer cmd = codes[row][column];
		// A tap at (290, 230) in a 300x240 view gives column 2 and row 2, so code 7 is started and
		// then stopped.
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

    @Override
	public void onPreset(int index) {
		// onPreset(1) sends value 0, and onPreset(6), the last of the six that getPresetNumber
		// reports, sends 5.
		sendControl(13, index - 1);
	}

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/snapshot.cgi", this.getHost(),
				this.getPort());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format(
                "http://{0}:{1}/videostream.cgi?user={2}&pwd={3}", this.getHost(), this.getPort(),
				this.config.getEncUser(),
				this.config.getEncPassword());
	}

	/**
	 * Unlike the stream URL, control requests carry no credentials in the query.
	 */
	protected void sendControl(int code, int value) {
		callProxyUrl(MessageFormat
                .format("http://{0}:{1}/cgi-bin/control.cgi?action=cmd&code={2}&value={3}",
                        this.getHost(),
                        this.getPort(),
                        code,
                        value));
	}
}
