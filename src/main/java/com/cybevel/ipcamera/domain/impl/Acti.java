/*
 * Wraps ACTi encoders, which take every command as query parameters on one encoder CGI, with the
 * user and password in the URL. setupCamera fetches the preset list in the background and counts
 * its lines to get the preset count. The first stream request switches the encoder to MJPEG, once
 * per init. Move commands start a motion and then queue a STOP through asyncCommand, so a single
 * tap moves the camera only briefly. Zoom, home and preset commands are sent without a stop.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Acti extends BaseCameraProxy {

	/**
	 * Records whether MJPEG has been requested since the last init; init resets it to false.
	 */
	private Boolean hasSetMjpeg;
	/**
	 * Set by setupCamera from the preset reply and 0 until that finishes.
	 */
	int maxPreset;

	/**
	 * Builds one of three query shapes. STOP gives MOVE=STOP. For any other cmd the result is
	 * group=cmd, e.g. ("TELE,100", "STEPPED_ZOOM") gives STEPPED_ZOOM=TELE,100. When cmd is
	 * "MOVE", ",1" is added after it.
	 */
	protected void SendControl(final String cmd, String group) {
		if (cmd.equalsIgnoreCase("STOP"))
			this.callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/cgi-bin/encoder?USER={2}&PWD={3}&MOVE={4}",
					this.config.host,
					this.config.port,
					this.config.getEncUser(), this.config.getEncPassword(),
					cmd));
		else if (cmd.equalsIgnoreCase("MOVE"))
			this.callProxyUrl(MessageFormat
					.format("http://{0}:{1}/cgi-bin/encoder?USER={2}&PWD={3}&{4}={5},1",
							this.config.host,
							this.config.port,
							this.config.getEncUser(), this.config.getEncPassword(),
							group, cmd));
		else
			this.callProxyUrl(MessageFormat
					.format("http://{0}:{1}/cgi-bin/encoder?USER={2}&PWD={3}&{4}={5}",
							this.config.host,
							this.config.port,
							this.config.getEncUser(), this.config.getEncPassword(),
							group, cmd));
	}

	/**
	 * Direction shorthand: SendControl("LEFT") sends MOVE=LEFT.
	 */
	protected void SendControl(String movement) {
		SendControl(movement, "MOVE");
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.G726;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat
				.format("http://{0}:{1}/cgi-bin/cmd/encoder?USER={2}&PWD={3}&GET_STREAM=AUDIO",
						this.config.host, this.config.port,
						this.config.getEncUser(), this.config.getEncPassword());
	}

	@Override
	public String getCameraProductDesc() {
		return "ACTi";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.acti";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public int getPresetNumber() {
		return maxPreset;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/cmd/encoder?USER={2}&PWD={3}&SNAPSHOT&{4}",
				this.config.host,
				this.config.port,
				this.config.getEncUser(), this.config.getEncPassword(),
				UUID.randomUUID().toString());
	}

	@Override
	public String getStreamUrl() {
		// The encoder is switched to MJPEG before the first stream URL is handed out, so the
		// stream comes in the format that getCameraStreamType reports.
		if (!hasSetMjpeg) {
			this.callProxyUrl(MessageFormat
					.format("http://{0}:{1}/cgi-bin/cmd/encoder?USER={2}&PWD={3}&VIDEO_ENCODER=MJPEG&{4}",
							this.config.host,
							this.config.port,
							this.config.getEncUser(), this.config.getEncPassword(),
							UUID.randomUUID().toString()));
			hasSetMjpeg = true;
		}
		// The random UUID makes each stream URL unique.
		return MessageFormat
				.format("http://{0}:{1}/cgi-bin/cmd/encoder?USER={2}&PWD={3}&GET_STREAM&{4}",
						this.config.host, this.config.port,
						this.config.getEncUser(), this.config.getEncPassword(),
						UUID.randomUUID().toString());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void init(CameraConfig conf) {
		super.init(conf);
		// Forces the MJPEG switch to be sent again for the new configuration.
		this.hasSetMjpeg = false;
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch (action) {
		case MOVE_LEFT: {
			SendControl("LEFT");
			break;
		}
		case MOVE_RIGHT: {
			SendControl("RIGHT");
			break;
		}
		case MOVE_UP: {
			SendControl("UP");
			break;
		}
		case MOVE_DOWN: {
			SendControl("DOWN");
			break;
		}
		// Zoom and home return at once, so no STOP is queued after them.
		case ZOOM_IN: {
			SendControl("TELE,100", "STEPPED_ZOOM");
			return;
		}
		case ZOOM_OUT: {
			SendControl("WIDE,100", "STEPPED_ZOOM");
			return;
		}
		case MOVE_HOME: {
			SendControl("HOME");
			return;
		}
		// Scans are not sent to ACTi cameras.
		case HORIZONTAL_SCAN:
		case VERTICAL_SCAN:
			return;
		// Any other action, including diagonals and NULL, sends nothing here but still reaches the
		// queued STOP below.
		default:
			break;
		}

		// stop the movement again
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				SendControl("STOP");
			}
		});
	}

	@Override
	public void onMoveTo(Point toWhere, int width, int height) {
		String[][] map = { { "UPLEFT", "UP", "UPRIGHT" },
				{ "LEFT", "STOP", "RIGHT" },
				{ "DOWNLEFT", "DOWN", "DOWNRIGHT" } };
		// Row and column are chosen by integer thirds: for a 300x300 view, a tap at (250, 40)
		// gives row 40*3/300 = 0 and column 750/300 = 2, which is "UPRIGHT". A tap near the centre
		// gives "STOP".
		String cmd = map[toWhere.y * 3 / height][toWhere.x * 3 / width];

		SendControl(cmd);
		// A STOP is queued after any move; a centre tap has already sent STOP and queues nothing
		// more.
		if (cmd != "STOP")
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					SendControl("STOP");
				}
			});
	}

	@Override
	public void onPreset(int presetNo) {
		// Sends PTZ_PRESET_GO with the preset number, e.g. PTZ_PRESET_GO=3.
		SendControl(Integer.toString(presetNo), "PTZ_PRESET_GO");
	}

	@Override
	public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
		// The request runs on its own thread, so the listener is called off the UI thread.
		new Thread() {
			@Override
			public void run() {
				String url = MessageFormat
						.format("http://{0}:{1}/cgi-bin/encoder?USER={2}&PWD={3}&PTZ_PRESET_GET",
								config.host, config.port, config.getEncUser(),
								config.getEncPassword());
				try {
					HttpGet httpget = new HttpGet(URI.create(url));
					HttpResponse response = client.getHttpClient().execute(httpget);
					InputStream in = response.getEntity().getContent();
					byte[] bytes = Canon.IS2ByteArray(in);
					String reply = new String(bytes);
					DebugLog.log("acti | " + reply + " | " + url);
					// Each reply line is taken as one preset: "a\r\nb\r\nc" gives 3, trailing
					// empty lines are dropped by split, and an empty reply still counts as 1.
					String[] lines = reply.split("\\r?\\n");
					maxPreset = lines.length;
					DebugLog.log("acti  MAX PRESET = " + maxPreset);
					listener.onSuccess();
					// The return skips onFailed; the finally block still refreshes the preset
					// panel.
					return;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success and on failure, so the panel always shows the current
					// maxPreset.
					updatePresetPanel();
				}
				listener.onFailed();
			}
		}.start();
	}

	@Override
	public boolean supportAudio() {
		return true;
	}
}
