/*
 * Adapts the JPEG-polling VivoTek proxy to firmware whose scripts sit directly under cgi-bin, and
 * adds named presets. setupCamera must run first. On a background thread it reads pubinfo.cgi,
 * parses up to ten preset names into the preset list, refreshes the preset panel and then calls
 * the listener. getPresetNumber and onPreset read that list, so until setup fills it there are no
 * presets.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class VivoTekJpeg2 extends VivoTekJpeg {

	@Override
	public String getSnapshotUrl() {
		// http://{0}:{1}/cgi-bin/video.jpg
		return MessageFormat.format("http://{0}:{1}/cgi-bin/video.jpg?rnd={2}", config.host, config.port, UUID.randomUUID().toString());
	}

	@Override
	public String getStreamUrl() {
		return getSnapshotUrl();
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		switch (action) {
		case MOVE_LEFT:
			// Get:http://IP/cgi-bin/camctrl.cgi?move=left
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=left&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			// Get:http://IP/cgi-bin/camctrl.cgi?move=right
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=right&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			// Get:http://IP/cgi-bin/camctrl.cgi?move=up
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=up&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			// Get:http://IP/cgi-bin/camctrl.cgi?move=down
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=down&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			// Get:http://IP/cgi-bin/camctrl.cgi?move=home
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=home&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case ZOOM_IN:
			// Get:http://IP/cgi-bin/camctrl.cgi?zoom=tele
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?zoom=tele&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case ZOOM_OUT:
			// Get:http://IP/cgi-bin/camctrl.cgi?zoom=wide
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?zoom=wide&rnd={2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
		}
	}

	@Override
	public void onMoveTo(Point point, int widgetWidth, int widgetHeight) {
		double x = point.x;
		double y = point.y;
		// Sends the same tap-to-center query as VivoTek, at cgi-bin/camctrl.cgi, with video fixed
		// at 0 and pixel coordinates printed as whole numbers.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?video=0&x={2,number,#}&y={3,number,#}&resolution={4}&videosize={5,number,#}x{6,number,#}&stretch=0&rnd={7}", config.host, config.port, x, y, getCameraSizeStr(), widgetWidth, widgetHeight, UUID.randomUUID().toString()));
	}

	// 预设点
	// http://IP:[端口]/cgi-bin/recall.cgi?recall=預設點名稱

	private ArrayList<String> preset = new ArrayList<String>();

	/**
	 * The list holds preset names in the order setupCamera found them. Its size is the preset
	 * count reported here.
	 */
	@Override
	public int getPresetNumber() {
		return preset.size();
	}

	@Override
	public void onPreset(int presetNo) {
		// Preset numbers are one-based, so preset 1 recalls the name at index 0. The name is free
		// text from the camera and is URL-encoded, so a space becomes +.
		presetNo = presetNo - 1;
		if (preset != null && presetNo < preset.size()) {
			String name = preset.get(presetNo);// description
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/recall.cgi?recall={2}", config.host, config.port, URLEncoder.encode(name)));
		}
	}

	@Override
	public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
		new Thread() {
			@Override
			public void run() {
				// The HTTP call runs on a new thread, off the caller's thread, and both listener
				// callbacks are made from that thread.
				String url = MessageFormat.format("http://{0}:{1}/cgi-bin/pubinfo.cgi", config.host, config.port);
				// the finally block reports success; a failure is reported after it
				boolean failed = false;
				try {
					HttpGet method = new HttpGet(URI.create(url));
					HttpResponse response = client.getHttpClient().execute(method);
					InputStream input = response.getEntity().getContent();
					String result = new String(Canon.IS2ByteArray(input));
					DebugLog.log("vivotek | " + result + " | " + url);
					// The list is cleared before the status check. A non-200 reply therefore
					// leaves no presets, yet still ends in onSuccess.
					preset.clear();
					if (response.getStatusLine().getStatusCode() == 200) {
						// read the preset names camctrl_presetname_0 .. camctrl_presetname_9
						for (int i = 0; i <= 9; i++) {
							// Keys are matched as plain text. The value runs up to the next
							// newline, so a key on a final line with no newline after it is
							// skipped.
							String key = MessageFormat.format("camctrl_presetname_{0}=", i);
							int start = result.indexOf(key);
							if (start > 0) {
								int end = result.indexOf("\n", start);
								if (end > start) {
									String line = result.substring(start + key.length(), end);
									if (!TextUtils.isEmpty(line)) {
										// Quotes become NUL characters, and trim strips those from
										// the ends because they sort below space. A quoted value
										// "Gate" becomes Gate.
										String name = line.replace('"', (char) 0).trim();
										if (!TextUtils.isEmpty(name)) {
											DebugLog.log("vivotek preset | " + name + "|" + name.length());
											preset.add(name);
										}
									}
								}
							}
						}

					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					failed = true;
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				} finally {
					// updatePresetPanel runs on every outcome, before either listener callback.
					updatePresetPanel();
					if (!failed) {
						listener.onSuccess();
					}
				}
				if (failed) {
					listener.onFailed();
				}
			}
		}.start();
	}
}
