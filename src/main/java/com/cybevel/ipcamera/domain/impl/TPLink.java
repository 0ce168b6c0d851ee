/*
 * Controls a pan/tilt camera with HTTP CGI commands and streams MJPEG from it. setupCamera runs on
 * a new thread. It reads the preset-position group into the preset list, looks up the brand group
 * to set cameraModel, and then reports success or failure to the listener. cameraModel decides
 * whether a tap sends a 3x3 grid direction or a centre-on-point request. The parsed labels back
 * getPresetNumber and onPreset, so both see an empty list until setup has run. Movement commands
 * end with a random UUID, so no two command URLs are identical.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class TPLink extends BaseCameraProxy {
	
	/**
	 * Preset labels in the order found for P0 through P9. setupCamera fills the list and onPreset
	 * indexes it with presetNo minus one.
	 */
	private ArrayList<String> preset = new ArrayList<String>();
	/**
	 * Product number trimmed from the brand group by checkCameraBrand. It stays null if that
	 * lookup fails or lacks the key, which keeps the centre-on-tap behaviour.
	 */
	protected String cameraModel; 

	@Override
	public StreamType getCameraStreamType() {
		return StreamType.MJPEG;
	}
	
	@Override
	public String getTapToCenterDesc() {
		if (cameraModel!=null && cameraModel.equals("TL-SC4171G")) return "TAP TO MOVE";
		return "TAP TO CENTER";
	}
	
	@Override
	public int getPresetNumber() {
		return preset.size();
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/video.mjpg", config.host, config.port);
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/jpg/image.jpg", config.host, config.port);
	}
	
	@Override
	public void onMoveTo(Point positionInWindow, int windowWidth, int windowHeight) {
		if (cameraModel!=null && cameraModel.equals("TL-SC4171G")) {
			String[][] moveto = {
					{ "upleft", "up", "upright" },
					{ "left", "", "right" },
					{ "downleft", "down", "downright" }
				  };
			// Integer division maps each coordinate to a cell from 0 to 2. For example, a tap at
			// (500, 100) in a 600x400 window gives row 100*3/400 = 0 and column 500*3/600 = 2,
			// which is "upright". The middle cell sends an empty move value.
			String to = moveto[positionInWindow.y * 3 / windowHeight][positionInWindow.x * 3 / windowWidth];
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move={2}&{3}", config.host, config.port, to, UUID.randomUUID().toString()));
		}
		else {
			// Other models get the tapped point and the window size. The number,# pattern formats
			// those ints without grouping separators, so 1280 stays 1280 rather than 1,280.
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?center={2,number,#},{3,number,#}&imagewidth={4,number,#}&imageheight={5,number,#}&move=repeat&{6}", config.host, config.port, positionInWindow.x, positionInWindow.y, windowWidth, windowHeight, UUID.randomUUID().toString()));
		}
		// On both branches, a stop command is handed to asyncCommand after the move request has
		// been sent.
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=stop&{2}", config.host, config.port, UUID.randomUUID().toString()));
			}
		});
	}
	
	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException  {
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=left&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=right&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=up&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=down&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?move=home&{2}", config.host, config.port, UUID.randomUUID().toString()));
			break;
		default:
			super.onCameraAction(action);
			break;
		}
	}

	@Override
	public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Preset positions come back as key=value text lines, and the code below scans
				// them as a plain string.
				String uri = MessageFormat.format("http://{0}:{1}/cgi-bin/operator/param?action=list&group=PTZ.PresetPos", config.host, config.port);
				try {
					HttpGet httpRequest = new HttpGet(URI.create(uri));
					HttpResponse httpResponse = client.getHttpClient().execute(httpRequest);
					InputStream inputStream = httpResponse.getEntity().getContent();
					String content = new String(Canon.IS2ByteArray(inputStream));
					DebugLog.log("TPLINK | " + content + " | " + uri);
					preset.clear();
					// The list is cleared before the status check. A non-200 reply therefore
					// leaves it empty and still reaches onSuccess.
					if(httpResponse.getStatusLine().getStatusCode() == 200) {
						for (int i=0; i<=9; i++) {
							String key = MessageFormat.format("root.PTZ.PresetPos.P{0}.Label=", i);
							int begin = content.indexOf(key);
							// A label runs from just after its key to the next newline. A key at
							// index 0, or one with no newline after it, is skipped. For example,
							// "root.PTZ.PresetPos.P1.Label=Door\n" adds "Door".
							if (begin > 0) {
								int end = content.indexOf("\n", begin);
								if (end > begin) {
									String label = content.substring(begin + key.length(), end);
									preset.add(label);
								}
							}
						}
					}
					// The brand lookup runs on this same thread before onSuccess, so cameraModel
					// is already settled when the listener is told.
					checkCameraBrand();
					listener.onSuccess();
					return;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after both the early return and a caught exception, so the panel is
					// refreshed on every path.
					updatePresetPanel();
				}
				// reached only when the request above failed
				listener.onFailed();
			}
		}.start();
	}
	
	/**
	 * Runs synchronously and catches every exception. A failed lookup leaves cameraModel as it
	 * was.
	 */
	protected void checkCameraBrand() {
		try {
			String uri = MessageFormat.format("http://{0}:{1}/cgi-bin/operator/param?action=list&group=General.Brand", config.host, config.port);
			HttpGet httpRequest = new HttpGet(URI.create(uri));
			HttpResponse httpResponse = client.getHttpClient().execute(httpRequest);
			InputStream inputStream = httpResponse.getEntity().getContent();
			String content = new String(Canon.IS2ByteArray(inputStream));
			DebugLog.log("TPLINK brand | " + content + " | " + uri);
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
				for (int i=0; i<=9; i++) {
					String key = "root.General.Brand.ProdNbr=";
					int begin = content.indexOf(key);
					if (begin > 0) {
						int end = content.indexOf("\n", begin);
						if (end > begin) {
							String label = content.substring(begin + key.length(), end);
							// Trimmed so that the exact equals check on the model in
							// getTapToCenterDesc and onMoveTo is not thrown off by spaces or a
							// carriage return.
							cameraModel = label.trim();
							DebugLog.log("TPLINK brand | " + label);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPreset(int presetNo) {
		// presetNo counts from 1 and the list counts from 0. An index past the parsed labels sends
		// nothing.
		int idx = presetNo-1;
		if (preset != null && idx < preset.size()) {
			String label = preset.get(idx);
			callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/operator/ptzset?gotoserverpresetname={2}", config.host, config.port, label));
		}
	}

}
