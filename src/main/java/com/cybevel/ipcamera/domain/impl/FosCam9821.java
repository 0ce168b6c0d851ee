/*
 * Drives a camera through a single CGIProxy.fcgi endpoint, where every command travels in the cmd
 * parameter along with the encoded user and password. setupCamera runs on a background thread. It
 * sets the sub-stream format and then fills the preset list from the camera's XML reply.
 * getPresetNumber and onPreset read that list afterward. Moves and zooms are followed by a stop
 * command through asyncCommand, while the scan actions toggle the scan flags that stopMoving
 * clears.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FosCam9821 extends BaseCameraProxy{
	@Override
	public boolean supportInfraredSwitch() {
		return true;
	}

	protected void ReSetMovingIndicators(boolean isMoving) {
		IsVeticalScaning = isMoving;
		IsHorizontalScaning = isMoving;
	}

	/**
	 * The list starts empty, so getPresetNumber returns 0 until setupCamera has loaded the
	 * camera's presets.
	 */
	private ArrayList<String> preset = new ArrayList<String>();

	@Override
	public int getPresetNumber() {
		return preset.size();
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.StandardRTSP;
	}

	@Override
	public void infraredSwitch(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Row 0 "Off" sends closeInfraLed, and any other row sends openInfraLed. Nothing
		// preselects the row from the camera's current state.
		builder.setSingleChoiceItems(new String[] { "Off", "On" }, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							String url = MessageFormat
									.format("http://{0}:{1}/cgi-bin/CGIProxy.fcgi?cmd=closeInfraLed&usr={2}&pwd={3}",
											getHost(), getPort(),
											config.getEncUser(),
											config.getEncPassword());
							callProxyUrl(url);
						} else {
							String url = MessageFormat
									.format("http://{0}:{1}/cgi-bin/CGIProxy.fcgi?cmd=openInfraLed&usr={2}&pwd={3}",
											getHost(), getPort(),
											config.getEncUser(),
											config.getEncPassword());
							callProxyUrl(url);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_infrared_switch);
		builder.show();

	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {

		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr={2}&pwd={3}",
				getHost(), getPort(), config.getEncUser(), config.getEncPassword());

	}

	@Override
	public String getSnapshotUrl() {

		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr={2}&pwd={3}",
				this.getHost(), this.getPort(), config.getEncUser(),
				config.getEncPassword());
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		return this.getRTSPUrl(this.getPort()) + "/audio";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.foscam";
	}

	@Override
	public String getCameraProductDesc() {
		return "Foscam";
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	protected boolean IsVeticalScaning, IsHorizontalScaning;
	/**
	 * This holds the stop command for the current action. It is reset to ptzStopRun on every
	 * onCameraAction call.
	 */
	String cmd;

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		// Pan and tilt moves keep this default. The zoom cases replace it with zoomStop.
		cmd = "ptzStopRun";
		switch (action) {
		case MOVE_LEFT:
			sendControl("ptzMoveLeft");
			break;
		case MOVE_RIGHT:
			sendControl("ptzMoveRight");
			break;
		case MOVE_UP:
			sendControl("ptzMoveUp");
			break;
		case MOVE_DOWN:
			sendControl("ptzMoveDown");
			break;
		case ZOOM_IN: {
			sendControl("zoomIn");
			cmd = "zoomStop";
			break;
		}
		case ZOOM_OUT: {
			sendControl("zoomOut");
			cmd = "zoomStop";
			break;
		}
		// Home, and both scans below, return early, so no stop command is scheduled for them.
		case MOVE_HOME:
			sendControl("ptzReset");
			return;
		case HORIZONTAL_SCAN:
			// While the horizontal flag is set, this call stops the cruise, and stopMoving clears
			// both flags. Otherwise it sets the flag and starts the cruise.
			if (IsHorizontalScaning) {
				stopMoving("ptzStopCruise");
			} else {
				IsHorizontalScaning = true;
				sendControl("ptzStartCruise");
			}
			return;

		case VERTICAL_SCAN:
			if (IsVeticalScaning) {
				stopMoving("ptzStopCruise");
			} else {
				IsVeticalScaning = true;
				sendControl("ptzStartCruise");
			}
			return;
		default:
			break;
		}

		// Stop the movement started above after a delay
		final String stop = cmd;
		asyncCommand(new Runnable() {

			@Override
			public void run() {
				stopMoving(stop);
			}
		});
	}

	@Override
	public void onMoveTo(Point point, int width, int height) {

		// 3x3 grid of directions mapped onto the video area
		String[][] directions = new String[][] {
				new String[] { "ptzMoveTopLeft", "ptzMoveUp",
						"ptzMoveTopRight" },
				new String[] { "ptzMoveLeft", "ptzReset", "ptzMoveRight" },
				new String[] { "ptzMoveBottomLeft", "ptzMoveDown",
						"ptzMoveBottomRight" } };
		// For example, with height 480 and width 640, the point (320, 100) gives row 100*3/480 = 0
		// and column 320*3/640 = 1, which is ptzMoveUp. Coordinates must lie in [0, width) and [0,
		// height). A value equal to the size gives index 3 and goes out of bounds.
		int rows = directions.length;
		int columns = directions[point.y * rows / height].length;
		String direction = directions[point.y * rows / height][point.x * columns / width];
		sendControl(direction);
		// The centre cell sends ptzReset and clears the scan flags without scheduling a stop.
		// Every other cell is followed by ptzStopRun.
		if (direction == "ptzReset") {
			ReSetMovingIndicators(false);
		} else {
			asyncCommand(new Runnable() {

				@Override
				public void run() {
					sendControl("ptzStopRun");
				}
			});
		}
	}

	@Override
	public void onPreset(int number) {
		// number is one-based into the loaded list, for example 1 selects the first point name.
		// The name is appended to the cmd value as an extra &name= parameter.
		if (preset != null && number <= preset.size()) {
			sendControl("ptzGotoPresetPoint&name=" + preset.get(number - 1));
		}
	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public String getH264StreamUrl() {
		return this.getRTSPUrl(this.getPort()) + "/videoMain";
	}

	@Override
	public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
		new Thread() {
			@Override
			public void run() {
				boolean failed = false;
				try {
					// The sub-stream format request is sent through callProxyUrl before the preset
					// list is read.
					callProxyUrl(MessageFormat
							.format("http://{0}:{1}/cgi-bin/CGIProxy.fcgi?usr={2}&pwd={3}&cmd=setSubStreamFormat&format=1",
									getHost(), getPort(), config.getEncUser(),
									config.getEncPassword()));
					String url = MessageFormat
							.format("http://{0}:{1}/cgi-bin/CGIProxy.fcgi?usr={2}&pwd={3}&cmd=getPTZPresetPointList",
									getHost(), getPort(), config.getEncUser(),
									config.getEncPassword());
					DebugLog.log("fi9821 | getPTZPresetPointList");
					// The request goes straight through the HTTP client instead of callProxyUrl
					// because the response body is needed.
					HttpGet get = new HttpGet(URI.create(url));
					HttpResponse response = client.getHttpClient().execute(get);
					InputStream is = response.getEntity().getContent();
					byte[] bytes = Canon.IS2ByteArray(is);
					// The bytes are decoded with the platform default charset.
					String xml = new String(bytes);
					DebugLog.log("fi9821 | " + xml);
					// The list is cleared before the status check, so a non-200 reply or a
					// non-zero result leaves it empty.
					preset.clear();
					if (response.getStatusLine().getStatusCode() == 200) {
						if (xml.contains("<result>0</result>")) {
							try {
								XmlPullParserFactory pullFactory = XmlPullParserFactory
										.newInstance();
								XmlPullParser pullParser = pullFactory
										.newPullParser();
								pullParser.setInput(new StringReader(xml));

								int event = pullParser.getEventType();

								while (event != XmlPullParser.END_DOCUMENT) {
									switch (event) {
									// Every start tag whose name begins with "point" adds its
									// text, and empty texts are skipped. For example,
									// <point0>A</point0><point1></point1> yields ["A"].
									case XmlPullParser.START_TAG:
										if (pullParser.getName().startsWith(
												"point")) {
											String point = pullParser.nextText();
											if (!TextUtils.isEmpty(point))
												preset.add(point);
										}
										break;
									default:
										break;
									}
									event = pullParser.next();
								}

							} catch (XmlPullParserException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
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
					// The preset panel is refreshed on every path, after the list has been rebuilt
					// or cleared. onSuccess runs here only when nothing was caught.
					updatePresetPanel();
					if (!failed) {
						listener.onSuccess();
					}
				}
				// onFailed runs after the finally block, so the panel has already been refreshed.
				if (failed) {
					listener.onFailed();
				}
			};
		}.start();

	}

	/**
	 * Callers pass the stop command because zooms and cruises stop with different commands. The
	 * flags are cleared after the command is sent.
	 */
	protected void stopMoving(String cmd) {
		sendControl(cmd);
		this.ReSetMovingIndicators(false);
	}

	/**
	 * control fills the whole cmd value, so callers can append extra parameters such as &name=.
	 */
	protected void sendControl(String control) {
		callProxyUrl(MessageFormat
				.format("http://{0}:{1}/cgi-bin/CGIProxy.fcgi?usr={2}&pwd={3}&cmd={4}",
						getHost(), getPort(), config.getEncUser(),
						config.getEncPassword(), control));

	}

	@Override
	public boolean requireRtspPort() {
		return false;
	}

}
