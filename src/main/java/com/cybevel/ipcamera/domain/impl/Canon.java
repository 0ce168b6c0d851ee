/*
 * Controls a camera through its /-wvhttp-01-/ HTTP interface: MJPEG video, single shots, H.264
 * over HTTP, G.711 audio and talk-back, plus pan, tilt, zoom and presets. setupCamera must run
 * first. On a background thread it opens a server session, stores the connection id, sets
 * priority, claims control, starts a 30-second keep-alive timer and loads the preset list.
 * Movement, tap-to-move and presets all send that connection id, and ClaimControl claims control
 * again once more than 180 seconds have passed. closeCamera ends the session and stops the timer.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Canon extends BaseCameraProxy {

	
	/**
	 * Reads the stream in 8 KB chunks until read returns -1, then returns all the bytes. The
	 * stream is left open for the caller.
	 */
	public static byte[] IS2ByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int bytesRead = 0;

		while ((bytesRead = is.read(buff)) != -1) {
			bos.write(buff, 0, bytesRead);
		}
		return bos.toByteArray();
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.canon";
	}

	@Override
	public String getCameraProductDesc() {
		return "Canon";
	}

	@Override
	public String LargeResolution() {
		return "640x480";
	}

	@Override
	public String MediumResolution() {
		return "320x240";
	}

	@Override
	public String SmallResolution() {
		return "160x120";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public boolean supportTalk() {
		return true;
	}
	
	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.Canon;
	}

	@Override
	public AudioStreamFactory.CameraVendor getTalkStreamType() {
		return AudioStreamFactory.CameraVendor.Canon;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/-wvaudio-01-/send?t=win-n-100&c=g711ulaw", config.host, config.port);
	}
	
	@Override
	public String getStreamUrl() {
		// The query is built from getCameraSizeStr and a random UUID, and the UUID makes each
		// request URL unique.
		return MessageFormat.format("http://{0}:{1}/-wvhttp-01-/getoneshot?frame_count=0&image_size={2}&rnd={3}", config.host, config.port, getCameraSizeStr(), java.util.UUID.randomUUID().toString());
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/-wvhttp-01-/getoneshot?frame_count=1&image_size={2}", config.host, config.port, getCameraSizeStr());
	}
	
	@Override
	public void closeCamera() {
	    // If setupCamera never created the timer, keepAliveTimer is null and only the session
	    // close runs.
	    CloseConnectionSession();
	    if (keepAliveTimer != null){
	        keepAliveTimer.cancel();
	    }
	}
	
	/**
	 * getCamPresets replaces this list as a whole, and getPresetNumber reports its size.
	 */
	private List<CamPreset> presets = new ArrayList<CamPreset>();
	@Override
	public int getPresetNumber() {
		return this.presets.size();
	}
	
	/**********************************************************************************************************
	 * PTZ
	 **********************************************************************************************************/
	
	//http://RTSP_IMAGE_SRV_IP_ADDR:HTTP_PORT_STR/-wvhttp-01-/info.cgi?timeout=30&s=connection_id&seq=sequence_number
	protected Boolean gotSession = false;
	/**
	 * Holds the text after the '=' in the OpenCameraServer reply. While it is null or empty,
	 * movement and tap-to-move requests are skipped.
	 */
	protected String ConnectionId;
	/**
	 * Time of the last GetCameraControl request, null until the first claim.
	 */
	protected Date LastClaimControl;
	/**
	 * Counts keep-alive calls and appears only in the log line.
	 */
	int seq=0;
	Timer keepAliveTimer;
	
	protected void CloseConnectionSession() {
		// gotSession is cleared before the request, so a second call sends no further close.
		if (gotSession && !TextUtils.isEmpty(ConnectionId)) {
			gotSession = false;
			String uri = MessageFormat.format("http://{0}:{1}/-wvhttp-01-/CloseCameraServer?connection_id={2}",
					config.host, config.port, ConnectionId);
			callProxyUrl(uri);
		}
	}
	
	protected void ClaimControl() {
		if (!TextUtils.isEmpty(ConnectionId)) {
			boolean claim = false;
			Date now = new Date();
			if (LastClaimControl == null) {
				claim = true;
			} else {
				long timeDiff = now.getTime() - LastClaimControl.getTime();
				// toSeconds truncates, so a gap of 180.9 s counts as 180 and does not trigger a
				// new claim, while 181 s does.
				if (TimeUnit.MILLISECONDS.toSeconds(timeDiff) > 180L) {
					claim = true;
				}
			}
			// The claim time is recorded right after the request, whatever the response.
			if (claim) {
				String strUrl = MessageFormat.format("http://{0}:{1}/-wvhttp-01-/GetCameraControl?connection_id={2}", config.host, config.port, ConnectionId);
				callProxyUrl(strUrl);
				DebugLog.log("Canon claim control | " + strUrl);
				LastClaimControl = now;
			}
		}
	}

	protected void keepAlive() {
		// The seq query parameter carries a fresh random UUID, not the seq counter.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/info.cgi?timeout=30&s={2}&seq={3}", config.host, config.port, ConnectionId, java.util.UUID.randomUUID().toString()));
		DebugLog.log("Canon keep alive seq=" + String.valueOf(seq) + ", id=" + ConnectionId);
		seq++;
	}
	
	@Override
	public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
		// Network I/O runs on a new thread, and the listener is called from that thread, not the
		// caller's.
		new Thread() {
			@Override
			public void run() {
				String strUrl = MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OpenCameraServer", config.host, config.port);

				try {
					HttpGet httpGet = new HttpGet(URI.create(strUrl));
					HttpResponse response = client.getHttpClient().execute(httpGet);
					InputStream inputStream = response.getEntity().getContent();

					String reply = new String(IS2ByteArray(inputStream));
					DebugLog.log("Canon | " + reply + " | " + strUrl);
					if (response.getStatusLine().getStatusCode() == 200) {
						if (reply.contains("=")) {
							// For a reply of "connection_id=abc\n", split gives ["connection_id",
							// "abc\n"] and trim leaves "abc".
							ConnectionId = reply.split("=")[1].trim();
							// Priority
							callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/Priority?connection_id={2}&priority=1", config.host, config.port, ConnectionId));
							ClaimControl();
							keepAliveTimer = new Timer();
							// Runs keepAlive at once and then every 30000 ms on the timer's own
							// thread until closeCamera cancels it.
							keepAliveTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									keepAlive();
								}
							}, 0L, 30000L);
						}
					}
					// Called whenever the request completes without throwing, even when the status
					// is not 200 or the reply has no '='.
					listener.onSuccess();
					return;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					// Runs on every path, including after a caught exception. Presets are loaded
					// and gotSession is set even when no connection id was obtained.
					getCamPresets();
					updatePresetPanel();
					gotSession = true;
				}
				// Reached only after an exception was caught.
				listener.onFailed();
			}
		}.start();
	}

	/**
	 * Holds one preset from GetPresetList: its name and the lines that onPreset replays as query
	 * parameters.
	 */
	static class CamPreset {
		public String name;
		public List<String> paramList = new ArrayList<String>();

		static CamPreset parseData(String content) {
			// A block with only one line gives a preset with a null name and no parameters.
			String[] lines = content.split("\\r?\\n");
			CamPreset cp = new CamPreset();
			if (lines.length > 1) {
				cp.name = lines[0];
				for (int i = 1; i < lines.length; i++) {
					cp.paramList.add(lines[i]);
				}
			}
			return cp;
		}

		static List<CamPreset> parseList(String content) {
			List<CamPreset> list = new ArrayList<CamPreset>();
			// Blocks are split on blank lines and the first block is skipped. For example,
			// "hdr\n\nP1\npan=10\ntilt=5" yields one preset P1 with params pan=10 and tilt=5.
			String[] blocks = content.split("\\r?\\n\\r?\\n");
			for (int i = 1; i < blocks.length; i++) {
				list.add(parseData(blocks[i]));
			}
			return list;
		}
	}

	/**
	 * Makes a blocking HTTP request. On any failure the error is logged and the previous list is
	 * kept.
	 */
	public void getCamPresets() {
		String strUrl = MessageFormat.format("http://{0}:{1}/-wvhttp-01-/GetPresetList", config.host, config.port);
		try {
			HttpGet httpGet = new HttpGet(URI.create(strUrl));
			HttpResponse response = client.getHttpClient().execute(httpGet);
			InputStream inputStream = response.getEntity().getContent();

			this.presets = CamPreset.parseList(new String(IS2ByteArray(inputStream)));
		} catch (Exception e) {
			DebugLog.error(e.getMessage(), e);
		}
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		// Claims before checking the id. ClaimControl does nothing while the id is empty, so
		// without a session this method returns without sending a request.
		ClaimControl();

		if (TextUtils.isEmpty(ConnectionId))
			return;
		// Pan and tilt use d-500/d500 and zoom uses d-800/d800. Other actions are passed to the
		// base class.
		switch (action) {
			case MOVE_LEFT:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&pan=d-500",
						config.host, config.port, ConnectionId));
				break;
			case MOVE_RIGHT:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&pan=d500",
						config.host, config.port, ConnectionId));
				break;
			case MOVE_UP:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&tilt=d500",
						config.host, config.port, ConnectionId));
				break;
			case MOVE_DOWN:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&tilt=d-500",
						config.host, config.port, ConnectionId));
				break;
			case ZOOM_IN:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&zoom=d-800",
						config.host, config.port, ConnectionId));
				break;
			case ZOOM_OUT:
				callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}&zoom=d800",
						config.host, config.port, ConnectionId));
				break;
			default:
				super.onCameraAction(action);
				break;
		}
	}

	@Override
	public void onPreset(int no) {
		// no is 1-based, so preset 1 reads presets[0]. Its lines are joined with '&', so params
		// pan=10 and tilt=5 give ...connection_id=abc&pan=10&tilt=5.
		if (no - 1 < this.presets.size()) {
			CamPreset preset = this.presets.get(no - 1);
			StringBuffer code = new StringBuffer();
			for (String param : preset.paramList) {
				code.append('&').append(param);
			}
			callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCamera?connection_id={2}{3}",
					config.host, config.port, ConnectionId, code.toString()));
		}
	}

	@Override
	public void onMoveTo(Point point, int viewWidth, int viewHeight) {
		ClaimControl();
		if (!TextUtils.isEmpty(ConnectionId)) {
			int cx = viewWidth / 2;
			int cy = viewHeight / 2;
			// Offsets from the view centre are scaled to -1..1, with Y flipped so up is positive.
			// For a 640x480 view, a tap at (480, 120) gives moveX 0.5 and moveY 0.5, sent as
			// pan=50 and tilt=50.
			double moveX = (double) (point.x - cx) / cx;
			double moveY = (double) (cy - point.y) / cy;
			// Placeholder {4} is the connection id, while {2} and {3} are pan and tilt. The (int)
			// cast truncates toward zero.
			callProxyUrl(MessageFormat.format("http://{0}:{1}/-wvhttp-01-/OperateCameraOnScreen?connection_id={4}&pan={2}&tilt={3}",
					config.host, config.port, (int)(moveX * 100),(int) (moveY * 100), ConnectionId));
		}
	}

	@Override
	public boolean supportH264() {
		return true;
	}
	
	@Override
	public String getH264StreamUrl() {
		// H.264 is fetched over HTTP from video.cgi, matching getH264Type.
		return MessageFormat.format("http://{0}:{1}/-wvhttp-01-/video.cgi?v=h264", config.host, config.port);
	}
	
	@Override
	public StreamFactory.H264Transport getH264Type() {
		return StreamFactory.H264Transport.HTTP;
	}
}
