/*
 * Controls a Foscam-style camera through its CGI endpoints: MJPEG video and snapshots, numeric
 * pan, tilt, zoom, scan and preset commands, reboot, log viewing, and infrared, alarm and LED
 * switches. Every motion goes through sendControl, which puts the user, password, command code and
 * a random UUID into one decoder_control.cgi URL for callProxyUrl. A directional press sends a
 * start code at once and queues its paired stop code through asyncCommand, while the two scan
 * flags make each scan action a start/stop toggle. The option dialogs show at once, and the log
 * and LED dialogs are then filled from an asynchronous client.get reply.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.EditText;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class FosCam extends BaseCameraProxy {
	/**
	 * Set when a horizontal scan starts, and cleared together with the vertical flag when either
	 * scan stops or the middle of the view is tapped.
	 */
	protected boolean IsHorizontalScaning;
	/**
	 * Vertical counterpart of IsHorizontalScaning; starting one scan leaves the other flag as it
	 * was.
	 */
	protected boolean IsVeticalScaning;
	// stop command sent asynchronously after a move
	int cmd;

	@Override
	public int getPresetNumber() {
		// Seventeen presets; with the onPreset formula the highest, 17, sends command 31 + 16 * 2
		// = 63.
		return 17;
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public String StandardQuality() {
		return "1";
	}

	@Override
	public String ClarityQuality() {
		return "0";
	}

	@Override
	public String MotionQuality() {
		return "6";
	}

	@Override
	public String MediumResolution() {
		return "8";
	}

	@Override
	public String LargeResolution() {
		return "32";
	}

	@Override
	public String SmallResolution() {
		return "8";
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
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getStreamUrl() {
		// Credentials come from config's encoded getters, resolution and rate from
		// getCameraSizeStr and getCameraQualityStr, and the trailing rnd UUID differs on each
		// call.
		return MessageFormat
				.format("http://{0}:{1}/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}",
						getHost(), getPort(), config.getEncUser(),
						config.getEncPassword(), getCameraSizeStr(),
						getCameraQualityStr(), UUID.randomUUID().toString());

	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat
				.format("http://{0}:{1}/snapshot.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}",
						getHost(), getPort(), config.getEncUser(),
						config.getEncPassword(), getCameraSizeStr(),
						getCameraQualityStr(), UUID.randomUUID().toString());

	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.Foscam;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		return "";
	}

	@Override
	public AudioStreamFactory.CameraVendor getTalkStreamType() {
		return AudioStreamFactory.CameraVendor.Foscam;
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		// -1 means nothing to queue, so home, scans and unmatched actions queue no stop.
		cmd = -1;
		// Each directional or zoom case sends its start code and leaves the matching stop code in
		// cmd; for example, MOVE_LEFT sends 4 and leaves 5. Home and both scans return early, so
		// nothing is queued for them.
		switch (action) {
		case MOVE_LEFT:
			sendControl(4);
			cmd = 5;
			break;
		case MOVE_RIGHT:
			sendControl(6);
			cmd = 7;
			break;
		case MOVE_UP:
			sendControl(0);
			cmd = 1;
			break;
		case MOVE_DOWN:
			sendControl(2);
			cmd = 3;
			break;
		case MOVE_HOME:
			sendControl(25);
			return;
		case ZOOM_IN:
			sendControl(18);
			cmd = 19;
			break;
		case ZOOM_OUT:
			sendControl(16);
			cmd = 17;
			break;
			
		case HORIZONTAL_SCAN:
			// The scan case toggles: a second HORIZONTAL_SCAN sends 29 and clears both flags,
			// while the first sets the flag and sends 28.
			if (IsHorizontalScaning) {
				stopMoving(29);
				ReSetMovingIndicators(false);
			}else
			{ 
				IsHorizontalScaning = true;
				sendControl(28);
			}
			return;
			
			
		case VERTICAL_SCAN:
			// Same toggle for the vertical scan, with 26 to start and 27 to stop.
			if (IsVeticalScaning) {
				stopMoving(27);
				ReSetMovingIndicators(false);
			}else
			{
				IsVeticalScaning = true;
				sendControl(26);
			}
			return;
		default:
			break;
		}

		if (cmd != -1) {
			// The task keeps this action's stop, whatever a later action puts in cmd.
			final int stop = cmd;
			// The stop is not sent inline; it runs in the Runnable given to asyncCommand, so its
			// timing is left to asyncCommand.
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl(stop);
				}
			});
		}
	}
	
	/**
	 * Sets both scan flags to the same value; every caller here passes false.
	 */
	protected void ReSetMovingIndicators(boolean status)
	{ 
		IsVeticalScaning = status;
		IsHorizontalScaning = status;
	}
	
	/**
	 * Sends a scan's stop code, then clears both scan flags, so the next press of either scan
	 * action starts a new scan.
	 */
	protected void stopMoving(int command)
	{ 
		sendControl(command);
		ReSetMovingIndicators(false);
	}
	

	@Override
	public void onPreset(int preset) throws NotImplementException {
		// Preset n maps to command 31 + 2(n-1), always odd: preset 1 sends 31 and preset 3 sends
		// 35.
		sendControl(31 + (preset - 1) * 2);
	}

	@Override
	public void onMoveTo(Point selection, int width, int height) {
		// Splits the view into a 3x3 grid with rows top, middle and bottom; each cell holds the
		// command to send, and the middle cell holds 1.
		Integer[][] commands = new Integer[][] {
				new Integer[] { 90, 0, 91 },
				new Integer[] {  4, 1,  6 },
				new Integer[] { 92, 2, 93 },
		};

		// Integer scaling picks the cell, so width and height must be positive, with 0 <= x <
		// width and 0 <= y < height. For example, a tap at (250, 50) on a 300x300 view gives x =
		// 750 / 300 = 2 and y = 150 / 300 = 0, so command 91 is sent.
		int x = selection.x * 3 / width;
		int y = selection.y * 3 / height;

		int cmd = commands[y][x];
		sendControl(cmd);
		if (cmd == 1) // center tapped: stop command sent, so clear the scanning flags
			ReSetMovingIndicators(false);
		else
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl(1);
				}
			});
	}

	protected void sendControl(int command) {
		// Builds the single decoder_control.cgi request used by every motion, scan, preset and tap
		// command, with a fresh rnd value each time.
		callProxyUrl(MessageFormat.format(
				"http://{0}:{1}/decoder_control.cgi?user={2}&pwd={3}&command={4}&rnd={5}",
				getHost(), getPort(), config.getEncUser(),
				config.getEncPassword(), command, UUID.randomUUID().toString()));
	}

	@Override
	public boolean supportTalk() {
		return true;
	}

	@Override
	public boolean supportReboot() {
		return true;
	}

	@Override
	public void reboot() {
		// Reboot carries no credentials or random suffix, unlike the control requests.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/reboot.cgi",
				getHost(), getPort()));
	}

	@Override
	public boolean supportViewLog() {
		return true;
	}

	@Override
	public void viewLog(final Context context) {
		// The dialog with its empty, unfocusable text box is shown first; the log is fetched
		// afterwards and written into the box when the reply arrives.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		final EditText logText = new EditText(context);
		logText.setHeight(300);
		logText.setFocusable(false);
		dialog.setView(logText);
		dialog.setTitle(R.string.mnu_opt_view_log);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();

		String url = MessageFormat
				.format("http://{0}:{1}/get_log.cgi?user={2}&pwd={3}",
						getHost(), getPort(), config.getEncUser(),
						config.getEncPassword());
		client.get(url, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				// Takes the text between the marker and the first "';" after it, and leaves the
				// box empty if either is missing. Each literal backslash-n becomes a blank line,
				// so a\nb shows as a, an empty line, then b.
				String marker = "var log_text='";
				int start = response.indexOf(marker);
				if (start >= 0) {
					int end = response.indexOf("';", start);
					if (end > start) {
						String log = response.substring(start + marker.length(), end);
						try {
							logText.setText(log.replace("\\n", "\n\n"));
						} catch (Exception e) {
						}
					}
				}
			}
		});
	}

	@Override
	public boolean supportInfraredSwitch() {
		return true;
	}

	@Override
	public void infraredSwitch(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setSingleChoiceItems(new String[] { "Off", "On" }, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Off is list index 0 and On is index 1, giving commands 94 and 95.
						callProxyUrl(MessageFormat
								.format("http://{0}:{1}/decoder_control.cgi?user={2}&pwd={3}&command={4}",
										getHost(), getPort(),
										config.getEncUser(),
										config.getEncPassword(), 94 + which));
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setTitle(R.string.mnu_opt_infrared_switch);
		dialog.show();
	}

	@Override
	public boolean supportAlarmSwitch() {
		return true;
	}

	@Override
	public void alarmSwitch(Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setSingleChoiceItems(new String[] { "Off", "On" }, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// MessageFormat picks arguments by index, so {4} takes which even though
						// it appears first: motion_armed is 0 for Off and 1 for On.
						callProxyUrl(MessageFormat
								.format("http://{0}:{1}/set_alarm.cgi?motion_armed={4}&user={2}&pwd={3}",
										getHost(), getPort(),
										config.getEncUser(),
										config.getEncPassword(), which));
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setTitle(R.string.mnu_opt_alarm_switch);
		dialog.show();
	}

	@Override
	public boolean supportLEDSwitch() {
		return true;
	}

	@Override
	public void LEDSwitch(final Context context) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// The list is On then Off, so the handler inverts the index: choosing On (0) sends
		// led_mode=1 and choosing Off (1) sends led_mode=0.
		dialog.setSingleChoiceItems(new String[] { "On", "Off" }, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int ledMode = 0;
						switch (which) {
						case 0:
							ledMode = 1;
							break;
						case 1:
							ledMode = 0;
							break;
						}
						callProxyUrl(MessageFormat.format(
								"http://{0}:{1}/set_misc.cgi?led_mode={2}",
								getHost(), getPort(), ledMode));
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setTitle(R.string.mnu_opt_LED_switch);
		final AlertDialog d = dialog.create(); 
		d.show();
		// Item 0 is checked at first; once get_misc.cgi answers, the check moves to On (0) only if
		// the reply contains var led_mode=1;, and otherwise to Off (1).
		String url = MessageFormat.format(
				"http://{0}:{1}/get_misc.cgi", getHost(), getPort());
		client.get(url, new ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				DebugLog.log("foscam led status | " + response);
				int i = response.indexOf("var led_mode=1;");
				int index = i < 0 ? 1 : 0;
				if (index > -1) {
					d.getListView().setItemChecked(index, true);
					DebugLog.log("foscam led selection | " + index);
				}
			}
		});
	}
}
