/*
 * Drives an MJPEG camera through several CGIs: a live JPEG snapshot, a stream URL carrying the
 * Base64 user and password, pan, tilt and zoom, absolute moves from a tap, and presets. Each
 * request ends with a random UUID, so each URL is distinct. urlPrefix fills the path for the
 * snapshot, stream and preset URLs, while the pan, tilt, zoom and tap URLs write user/ directly.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;
import java.util.UUID;

public class Toshiba extends BaseCameraProxy {

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/{2}cgi-bin/livejpeg?rnd={3}", this.config.host,
				this.config.port, this.urlPrefix(), UUID.randomUUID().toString());
	}

	/**
	 * Both values are computed on the first getStreamUrl call and reused afterwards. They are not
	 * recomputed if the configured user or password changes later.
	 */
	private String pwd64;
	private String user64;

	@Override
	public String getStreamUrl() {
		if (TextUtils.isEmpty(user64)) {
			// Base64.DEFAULT ends its output with a line break, and trim removes it so the value
			// fits in the URL. getBytes uses the platform default charset.
			user64 = Base64.encodeToString(this.config.user.getBytes(), Base64.DEFAULT).trim();
		}
		if (TextUtils.isEmpty(pwd64)) {
			pwd64 = Base64.encodeToString(this.config.password.getBytes(), Base64.DEFAULT).trim();
		}
		// Placeholder {5} is the prefix, so by default the path reads
		// host:port/user/cgi-bin/getstream.cgi.
		String url = MessageFormat.format(
				"http://{0}:{1}/{5}cgi-bin/getstream.cgi?111&&{2}&{3}&0&1&1&0&86400000&rnd={4}",
				this.config.host,
				this.config.port,
				user64,
				pwd64,
				UUID.randomUUID().toString(),
				this.urlPrefix());
		// the url carries the credentials, so only the address is logged
		DebugLog.log("TOSHIBA url | " + this.config.host + ":" + this.config.port);
		return url;
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch (action) {
			// Each direction and home use cont_2 with their own value (1, 2, 4, 8, 16) in a single
			// request. No stop follows.
			case MOVE_LEFT:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/pantiltapi.cgi?cont_2=1&ok=dummy.htm&{2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case MOVE_RIGHT:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/pantiltapi.cgi?cont_2=2&ok=dummy.htm&{2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case MOVE_UP:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/pantiltapi.cgi?cont_2=4&ok=dummy.htm&{2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case MOVE_DOWN:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/pantiltapi.cgi?cont_2=8&ok=dummy.htm&{2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case MOVE_HOME:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/pantiltapi.cgi?cont_2=16&ok=dummy.htm{2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case ZOOM_IN:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Tele&"
								+ "rnd={2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			case ZOOM_OUT:
				this.callProxyUrl(MessageFormat.format(
						"http://{0}:{1}/user/cgi-bin/wbsetzoom.cgi?type=Set&Zoom=Wide&"
								+ "rnd={2}",
						this.config.host, this.config.port, UUID.randomUUID().toString()));
				break;
			default:
				break;
		}
	}

	@Override
	public void onMoveTo(Point point, int width, int height) {
		// horizontal step (0..24) in the high byte, vertical step (0..18) in the low byte
		int val = (int) (point.x * 24.0 / width * 256.0 + point.y * 18.0 / height);
		this.callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/user/cgi-bin/directmoveapi.cgi?cont_3={2}&rnd={3}",
				this.config.host,
				this.config.port,
				String.valueOf(val),
				UUID.randomUUID().toString()));
	}

	@Override
	public void onPreset(int index) {
		// The preset index is offset by 256, so index 3 sends cont_4=259.
		String params = MessageFormat.format("cont_4={0}", index + 256);
		this.callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/{4}cgi-bin/presetapi.cgi?{2}&rnd={3}",
				this.config.host,
				this.config.port,
				params,
				UUID.randomUUID().toString(), this.urlPrefix()));
	}

	protected String urlPrefix() {
		return "user/";
	}

}
