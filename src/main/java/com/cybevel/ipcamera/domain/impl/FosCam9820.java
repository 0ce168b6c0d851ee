/*
 * Drives a camera that is controlled through hi3510 CGI paths on its HTTP host and port. Each pan,
 * tilt, zoom, scan, home or preset command becomes a fixed URL that is handed to callProxyUrl. The
 * preset and infrared methods open single-choice dialogs, and the chosen row index goes into the
 * request. Video comes as JPEG stills built on UUID-tagged snapshot URLs, or as H.264 over RTSP,
 * while audio uses the livestream path.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class FosCam9820 extends BaseCameraProxy {
	@Override
	public boolean supportInfraredSwitch() {
		return true;
	}

	/**
	 * Both scan flags always get the same value here, so clearing one clears the other.
	 */
	protected void ReSetMovingIndicators(boolean isMoving) {
		IsVeticalScaning = isMoving;
		IsHorizontalScaning = isMoving;
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.RTSP;
	}

	@Override
	public int getPresetNumber() {

		// The count is fixed at eight to match the eight rows that setPreset and deletePreset
		// offer.
		return 8;
	}

	@Override
	public boolean supportSetPreset() {
		return true;
	}

	@Override
	public void setPreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The row index which is zero-based and is sent unchanged as -number, so Preset1 becomes
		// -number=0. That is the same slot onPreset(1) reaches through number - 1.
		builder.setSingleChoiceItems(new String[] { "Preset1", "Preset2",
				"Preset3", "Preset4", "Preset5", "Preset6", "Preset7",
				"Preset8" }, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -status=1 together with -act=set stores the current position into the chosen
				// slot.
				String url = MessageFormat
						.format("http://{0}:{1}/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number={2}",
								getHost(), getPort(), which);
				callProxyUrl(url);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_save_preset);
		builder.show();

	}

	@Override
	public boolean supportDeletePreset() {
		return true;
	}

	@Override
	public void deletePreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] { "Preset1", "Preset2",
				"Preset3", "Preset4", "Preset5", "Preset6", "Preset7",
				"Preset8" }, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The URL is the same as in setPreset except -status=0, which clears the slot
				// instead of storing it.
				String url = MessageFormat
						.format("http://{0}:{1}/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=0&-number={2}",
								getHost(), getPort(), which);
				callProxyUrl(url);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_del_preset);
		builder.show();
	}

	@Override
	public void infraredSwitch(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] { "Auto", "On", "Off" }, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String statue = null;
						// Row 0 sends "auto" and row 1 sends "open". Any other index, which in
						// practice is row 2 "Off", sends "close".
						switch (which) {
						case 0: {
							statue = "auto";
							break;
						}
						case 1: {
							statue = "open";
							break;
						}
						default: {
							statue = "close";
							break;
						}
						}
						String url = MessageFormat
								.format("http://{0}:{1}/web/cgi-bin/hi3510/param.cgi?cmd=setinfrared&-infraredstat={2}",
										getHost(), getPort(), statue);
						callProxyUrl(url);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_infrared_switch);
		// create() keeps a reference to the dialog, so the response callback below can change its
		// checked row after the dialog is already showing.
		final AlertDialog dialog = builder.create();
		dialog.show();
		// Query the current infrared state to preselect it in the dialog
		String url = MessageFormat
				.format("http://{0}:{1}/web/cgi-bin/hi3510/param.cgi?cmd=getinfrared",
						getHost(), getPort());
		// The dialog opens with row 0 checked. This request runs alongside it, so the reply may
		// move the check after the user has already seen or tapped the list.
		client.get(url, new ResponseCallback() {

			@Override
			public void onSuccess(String body) {
				DebugLog.log("foscam9820 infrared status | " + body);
				int selection = -1;
				// The tests run in the order auto, open, close, and the first quoted word found
				// wins. A body with none of them leaves the default row checked.
				if (body.indexOf("\"auto\"") >= 0) {
					selection = 0;
				} else if (body.indexOf("\"open\"") >= 0) {
					selection = 1;
				} else if (body.indexOf("\"close\"") >= 0) {
					selection = 2;
				}
				if (selection > -1) {
					dialog.getListView().setItemChecked(selection, true);
					DebugLog.log("foscam9820 infrared selection | " + selection);
				}
			}
		});

	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		// Large size fetches snap.jpg. Every other size falls through to auto.jpg from
		// getSnapshotUrl.
		if (config.cameraSize == ICameraProxy.CameraSize.Large) {
			return MessageFormat.format("http://{0}:{1}/tmpfs/snap.jpg?{2}",
					getHost(), getPort(), UUID.randomUUID().toString());
		}
		return getSnapshotUrl();
	}

	@Override
	public String getSnapshotUrl() {
		// The random UUID query makes every returned URL distinct, even for repeated fetches of
		// the same image.
		return MessageFormat.format("http://{0}:{1}/tmpfs/auto.jpg?{2}",
				getHost(), getPort(), UUID.randomUUID().toString());
	}

	@Override
	public boolean supportAudio() {
		return true;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/livestream/11?action=play&media=audio",
				getHost(), getPort());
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

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
		// Each action is a single CGI call with no stop request afterward. Actions not listed here
		// go to the base class, which may throw NotImplementException.
		switch (action) {
		case MOVE_LEFT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ytleft.cgi", getHost(),
					getPort()));
			break;
		case MOVE_RIGHT:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ytright.cgi",
					getHost(), getPort()));
			break;
		case MOVE_UP:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ytup.cgi", getHost(),
					getPort()));
			break;
		case MOVE_DOWN:
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ytdown.cgi", getHost(),
					getPort()));
			break;
		case HORIZONTAL_SCAN:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=hscan",
							getHost(), getPort()));
			break;
		case VERTICAL_SCAN:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=vscan",
							getHost(), getPort()));
			break;
		case MOVE_HOME:
			callProxyUrl(MessageFormat
					.format("http://{0}:{1}/web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=home",
							getHost(), getPort()));
			break;
		case ZOOM_IN: {
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ptzzoomin.cgi",
					getHost(), getPort()));
			break;
		}
		case ZOOM_OUT: {
			callProxyUrl(MessageFormat.format(
					"http://{0}:{1}/web/cgi-bin/hi3510/ptzzoomout.cgi",
					getHost(), getPort()));
			break;
		}
		default:
			super.onCameraAction(action);
		}

	}

	@Override
	public void onPreset(int number) {
		// number is one-based, so onPreset(1) sends -number=0, the slot that Preset1 saves in
		// setPreset.
		String url = MessageFormat.format(
				"http://{0}:{1}/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number={2}",
				getHost(), getPort(), number - 1, UUID.randomUUID().toString());
		callProxyUrl(url);

	}

	@Override
	public boolean supportH264() {
		return true;
	}

	@Override
	public String getH264StreamUrl() {
		// H.264 is read over RTSP on the same port as HTTP, which fits requireRtspPort returning
		// false.
		return getRTSPUrl(getPort()) + "/videoMain";
	}

	@Override
	public boolean requireRtspPort() {
		return false;
	}
}
