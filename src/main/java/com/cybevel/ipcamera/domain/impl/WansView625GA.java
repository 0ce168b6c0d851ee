/*
 * Camera proxy that controls pan/tilt and presets through hy-cgi/ptz.cgi with named actions, and
 * reads frames as single JPEGs from mjpeg/snap.cgi. Step moves and direction taps send a
 * direction, then hand a "stop" to asyncCommand. Home, scans and stop cells send one request only.
 * Two scan flags shared by onCameraAction and onMoveTo make each scan action alternate between
 * start and stop. Presets 1–8 are saved and deleted through dialogs and recalled by onPreset;
 * setupCamera only sets the HTTP user agent.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class WansView625GA extends BaseCameraProxy{
	protected boolean IsVeticalScaning;
	protected boolean IsHorizontalScaning;
	
	/**
	 * Sets both flags at once, so stopping one scan also clears the other.
	 */
	protected void ReSetMovingIndicators(boolean isMovingIndicators){
		IsVeticalScaning = isMovingIndicators;
		IsHorizontalScaning = isMovingIndicators;
	}
	
	@Override
	public void deletePreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The picked index becomes preset number which+1 (1–8). status=0 here clears a preset,
		// while setPreset sends status=1 to store one.
		builder.setSingleChoiceItems(new String[] {"Preset1", "Preset2", "Preset3", "Preset4", "Preset5", "Preset6", "Preset7", "Preset8"}, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/hy-cgi/ptz.cgi?cmd=preset&act=set&status=0&number={2}", getHost(), getPort(), which+1));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_del_preset);
		builder.show();
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public int getPresetNumber() {
		// Matches the eight entries offered in the save and delete dialogs.
		return 8;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/mjpeg/snap.cgi?chn=1", getHost(), getPort());
	}

	@Override
	public String getStreamUrl() {
		String url;
		// Small picks channel 2 and Medium channel 1; any other size gets channel 0.
		// getSnapshotUrl always uses channel 1.
		switch(config.cameraSize) {
		case Small:
			url = MessageFormat.format("http://{0}:{1}/mjpeg/snap.cgi?chn=2", getHost(), getPort());
			break;
		case Medium:
			url = MessageFormat.format("http://{0}:{1}/mjpeg/snap.cgi?chn=1", getHost(), getPort());
			break;
		default:
			url = MessageFormat.format("http://{0}:{1}/mjpeg/snap.cgi?chn=0", getHost(), getPort());
			break;
		}
		return url;
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		String actionString = null;
		switch(action) {
		case MOVE_LEFT:
			actionString = "left";
			break;
		case MOVE_RIGHT:
			actionString = "right";
			break;
		case MOVE_UP:
			actionString = "up";
			break;
		case MOVE_DOWN:
			actionString = "down";
			break;
		case ZOOM_IN:
		// Zoom and any action not listed return without a request, so no stop follows either.
		case ZOOM_OUT:
			return;
		case MOVE_HOME:
			sendControl("home");
			return;
		case HORIZONTAL_SCAN:
			// The first press sets the flag and sends hscan. The next press sends stop and clears
			// both flags through ReSetMovingIndicators.
			if(IsHorizontalScaning){
				IsHorizontalScaning = false;
				sendControl("stop");
				ReSetMovingIndicators(false);
			} else {
				IsHorizontalScaning = true;
				sendControl("hscan");
			}
			
			return;
		case VERTICAL_SCAN:
			if(IsVeticalScaning){
				IsVeticalScaning = false;
				sendControl("stop");
				ReSetMovingIndicators(false);
			} else {
				IsVeticalScaning = true;
				sendControl("vscan");
			}
			
			return;
		default:
			return;
		}
		
		// Only the four directions reach this point: the direction is sent, then a "stop" is
		// handed to asyncCommand.
		sendControl(actionString);
		
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				sendControl("stop");	
			}
		});
	}

	@Override
	public void onMoveTo(Point viewPoint, int viewWidth, int viewHeight) {
		
		// Row = y*3/viewHeight and column = x*3/viewWidth. Edge midpoints map to the four
		// directions; the centre and corners map to stop. Example: in a 600×900 view, x=100, y=300
		// gives row 1, column 0, so "left".
		String arrow = new String[][]{
			{"stop","up","stop"},
			{"left","stop","right"},
			{"stop","down","stop"},
		}[viewPoint.y*3/viewHeight][viewPoint.x*3/viewWidth];
		
		sendControl(arrow);
		
		// Cells holding the "stop" literal get no follow-up request; every direction is followed
		// by a stop through asyncCommand.
		if(arrow != "stop"){
			//使非自动停止的会自动停下来
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl("stop");
				}
			});
		}
	}

	@Override
	public void onPreset(int indexOfPreset) {
		// indexOfPreset goes into number unchanged, unlike the dialogs, which add 1 to their
		// index.
		callProxyUrl(MessageFormat.format("http://{0}:{1}/hy-cgi/ptz.cgi?cmd=preset&act=goto&number={2}", getHost(), getPort(), indexOfPreset));
	}

	protected void sendControl(String action) {
		// Defaults cmd to ptzctrl, giving cmd=ptzctrl&act=<action>.
		sendControl(action, "ptzctrl");
	}
	
	protected void sendControl(String action, String cmd) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/hy-cgi/ptz.cgi?cmd={2}&act={3}", getHost(), getPort(), cmd, action));
	}

	@Override
	public void setPreset(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] {"Preset1", "Preset2", "Preset3", "Preset4", "Preset5", "Preset6", "Preset7", "Preset8"}, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callProxyUrl(MessageFormat.format("http://{0}:{1}/hy-cgi/ptz.cgi?cmd=preset&act=set&status=1&number={2}", getHost(), getPort(), which+1));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_save_preset);
		builder.show();
	}
	
	@Override
	public void setupCamera(ICameraProxy.OnCameraSetupListener setupListener) {
		// Calls onSuccess at once after setting the user agent, without contacting the camera.
		client.setUserAgent("Mozilla / 5.0(Windows NT 10.0; WOW64; Trident / 7.0; rv: 11.0) like Gecko");
		setupListener.onSuccess();
	}
	
	@Override
	public boolean supportDeletePreset() {
		return true;
	}

	@Override
	public boolean supportSetPreset() {
		return true;
	}

}
