/*
 * Adapts the parent class to a camera that streams MJPEG from videostream.cgi, offers H.264 and
 * audio over RTSP on the same port, and moves through ptzctrl?act=<word>. A direction press sends
 * its word and queues a stop through asyncCommand. Horizontal scan toggles on the inherited flag,
 * and taps pick a direction from a 3x3 grid.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class TenvisIpRobot extends FosCam {
	String cmd;

	/**
	 * The resolution codes run opposite to size: small is 2 and large is 0.
	 */
	@Override
	public String SmallResolution() {
		return "2";
	}

	@Override
	public String MediumResolution() {
		return "1";
	}

	@Override
	public String LargeResolution() {
		return "0";
	}

	@Override
	public boolean requireRtspPort() {
		return false;
	}

	@Override
	public String getH264StreamUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/0/video0", this.getHost(), this.getPort());
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/0/audio", this.getHost(), this.getPort());
	}

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public AudioStreamType getAudioStreamType() {
		return AudioStreamType.StandardRTSP;
	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		// cmd is reset to "stop" on every call, so the queued runnable always sends act=stop,
		// whatever the action.
		cmd = "stop";
		switch (action) {
			case MOVE_LEFT:
				sendControl("left");
				break;
			case MOVE_RIGHT:
				sendControl("right");
				break;
			case MOVE_UP:
				sendControl("up");
				break;
			case MOVE_DOWN:
				sendControl("down");
				break;
			case HORIZONTAL_SCAN:
				// A second press sends stop and clears the scanning flags through stopMoving. The
				// first press sets the flag and sends act=auto.
				if (IsHorizontalScaning) {
					stopMoving(cmd);
					return;
				}
				IsHorizontalScaning = true;
				sendControl("auto");
				return;
			// Home and zoom send nothing, but they still reach the queued stop below.
			case MOVE_HOME:
				break;
			case ZOOM_IN:
				break;
			case ZOOM_OUT:
				break;
			default:
				break;
		}
		this.asyncCommand(new Runnable() {
			@Override
			public void run() {
				stopMoving(cmd);
			}
		});
	}

	protected void stopMoving(String cmd) {
		sendControl(cmd);
		ReSetMovingIndicators(false);
	}

	protected void sendControl(String command) {
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/ptzctrl?act={2}",
				this.getHost(),
				this.getPort(),
				command));
	}

    @Override
    public int getPresetNumber() {
        return 10;
    }

    @Override
	public void onMoveTo(Point point, int width, int height) {
		String[][] commands = new String[][] {
				{ "stop", "up", "stop" },
				{ "left", "stop", "right" },
				{ "stop", "down", "stop" } };
		// A tap at x 10, y 120 in a 300x240 view gives column 0 and row 1, so act=left is sent and
		// a stop is queued. Corner and centre cells send stop at once and clear the flags.
		int x = point.x * 3 / width;
		int y = point.y * 3 / height;
		String cmd = commands[y][x];
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/ptzctrl?act={2}",
				this.getHost(),
				this.getPort(),
				cmd));
		if (cmd == "stop") {
			ReSetMovingIndicators(false);
		} else {
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					stopMoving("stop");
				}
			});
		}
	}

	@Override
	public String getSnapshotUrl() {
		String strm = this.getCameraSizeStr();
        // An empty size string falls back to "2", the value SmallResolution returns.
        strm = strm == "" ? "2" : strm;
		return MessageFormat.format(
				"http://{0}:{1}/snapshot?strm={2}",
				getHost(),
				getPort(),
				strm);
	}

	@Override
	public String getStreamUrl() {
		// The random rnd value makes every stream URL distinct.
		return MessageFormat.format(
			"http://{0}:{1}/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}",
			this.getHost(),
			this.getPort(),
			this.config.getEncUser(),
			this.config.getEncPassword(),
			this.getCameraSizeStr(),
			this.getCameraQualityStr(),
			UUID.randomUUID().toString());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.tenvis";
    }

	@Override
	public String getCameraProductDesc() {
        return "Tenvis";
    }

	@Override
	public void onPreset(int index) {
		// The preset number is appended to the act value, so index 3 yields act=callpsp&para=3 and
		// adds a para parameter to the query.
		sendControl("callpsp&para=" + index);
	}
}
