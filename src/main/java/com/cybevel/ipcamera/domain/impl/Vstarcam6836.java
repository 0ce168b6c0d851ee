/*
 * Camera proxy that turns UI actions into decoder_control.cgi requests, and builds snapshot, MJPEG
 * stream and CGI audio URLs from the host, port and credentials in config. Button actions, taps on
 * the video view and the alarm dialog all end in callProxyUrl. The two sendControl overloads
 * differ only in the onestep value they put in the URL. Scan state lives in the inherited
 * IsHorizontalScaning and IsVeticalScaning flags, so across calls each scan action alternates
 * between a start command and a stop command.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class Vstarcam6836 extends Vstarcam {

	@Override
	public void alarmSwitch(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] {"On", "Off"}, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DebugLog.log("vstarcam: "+which);
				// The chosen index is added to 94, so "On" (index 0) sends command 94 and "Off"
				// (index 1) sends 95.
				callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?command={4}&user={2}&pwd={3}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), 94+which));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_alarm_switch);
		builder.show();
	}

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.AudioStreamCgi;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/audiostream.cgi?user={2}&pwd={3}&streamid=1&filename=", getHost(), getPort(), config.getEncUser(), config.getEncPassword());
	}

	@Override
	public String getCameraProductDesc() {
		return "Vstarcam";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.vstarcam";
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch(action) {
		case MOVE_LEFT:
			sendControl(4);
			break;
		case MOVE_RIGHT:
			sendControl(6);
			break;
		case MOVE_UP:
			sendControl(0);
			break;
		case MOVE_DOWN:
			sendControl(2);
			break;
		case MOVE_HOME:
			// Home is the only command sent with onestep=0; every other action goes through the
			// one-argument overload, which fixes onestep at 1.
			sendControl(25, 0);
			break;
		case HORIZONTAL_SCAN:
			// A second press while the flag is set runs the inherited reset and then sends the
			// stop code (29 horizontal, 27 vertical). Otherwise it sets the flag and sends the
			// start code (28 or 26).
			if(IsHorizontalScaning){
				ReSetMovingIndicators(false);
				sendControl(29);
			} else {
				IsHorizontalScaning = true;
				sendControl(28);
			}
			break;
		case VERTICAL_SCAN:
			if(IsVeticalScaning){
				ReSetMovingIndicators(false);
				sendControl(27);
			} else {
				IsVeticalScaning = true;
				sendControl(26);
			}
			break;
		}
	}
	
	@Override
	public void onMoveTo(Point viewPoint, int viewWidth, int viewHeight) {
		Integer[][] moveRef = new Integer[][]{
				{90,0,91},
				{4,1,6},
				{92,2,93},
		};
		// Maps the tap onto a 3×3 grid with row = y*3/viewHeight and column = x*3/viewWidth. In a
		// 600-high, 900-wide view, a tap at x=100, y=450 gives row 2, column 0, so command 92 is
		// sent. The point must lie inside the view and both sizes must be non-zero, or the
		// division or the array index fails.
		sendControl(moveRef[viewPoint.y*3/viewHeight][viewPoint.x*3/viewWidth]);
	}
	
	@Override
	protected void sendControl(int command) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?loginuse={2}&loginpas={3}&command={4}&onestep=1", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), command));
	}
	
	protected void sendControl(int command, int step) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?loginuse={2}&loginpas={3}&command={4}&onestep={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), command, step));
	}

	@Override
	public boolean supportAlarmSwitch() {
		return true;
	}

	@Override
	public boolean supportAudio() {
		return true;
	}
}
