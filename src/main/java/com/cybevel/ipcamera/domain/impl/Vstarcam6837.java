/*
 * Camera proxy that sends pan/tilt, scan, preset and alarm commands as cgi-bin/decoder_control.cgi
 * requests. It builds MJPEG snapshot and stream URLs, plus an RTSP H.264 URL on config.rtspPort.
 * Most URLs carry a fresh UUID in rnd, so no two requests are identical. Step moves are followed
 * by a command 0 handed to asyncCommand; home, scans and centre taps are not. onCameraAction and
 * onMoveTo share the two scan flags, and ReSetMovingIndicators clears both flags together.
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
import java.util.UUID;

public class Vstarcam6837 extends BaseCameraProxy {
	protected boolean IsVeticalScaning;
	protected boolean IsHorizontalScaning;
	
	/**
	 * Writes the same value to both flags, so stopping either scan also clears the other scan's
	 * flag.
	 */
	protected void ReSetMovingIndicators(boolean isMovingIndicators){
		IsVeticalScaning = isMovingIndicators;
		IsHorizontalScaning = isMovingIndicators;
	}
	@Override
	public void alarmSwitch(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] {"On", "Off"}, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index plus 94: "On" sends 94 and "Off" sends 95.
				callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/decoder_control.cgi?command={4}&user={2}&pwd={3}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), 94+which));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_alarm_switch);
		builder.show();
	}

	@Override
	public String getCameraProductDesc() {
		return "Vstarcam"; //$NON-NLS-1$
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.foscam"; //$NON-NLS-1$
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getH264StreamUrl() {
		return MessageFormat.format("rtsp://{0}:{1}/udp/av0_0", config.host, config.rtspPort);
	}

	@Override
	public int getPresetNumber() {
		// onPreset passes the chosen index unchanged as sit, with command=15.
		return 15;
	}

	@Override
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/videostream.cgi?user={2}&pwd={3}&Resolution={4}&rate={5}&rnd={6}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE"; //$NON-NLS-1$
	}

	@Override
	public void onCameraAction(ICameraProxy.CameraAction action) {
		switch(action) {
		case MOVE_LEFT:
			sendControl(3);
			break;
		case MOVE_RIGHT:
			sendControl(6);
			break;
		case MOVE_UP:
			sendControl(1);
			break;
		case MOVE_DOWN:
			sendControl(2);
			break;
		case MOVE_HOME:
			// Home and the scan cases return instead of break, which skips the trailing command 0
			// below. Only the four step moves reach that command.
			sendControl(12);
			return;
		case HORIZONTAL_SCAN:
			// On the first HORIZONTAL_SCAN the flag is set and 10 is sent. The next one sends 0
			// and clears both flags.
			if(IsHorizontalScaning){
				//进行停止
				sendControl(0);
				ReSetMovingIndicators(false);
			} else {
				IsHorizontalScaning = true;
				sendControl(10);
			}
			return;
		case VERTICAL_SCAN:
			if(IsVeticalScaning){
				//进行停止
				sendControl(0);
				ReSetMovingIndicators(false);
			} else {
				IsVeticalScaning = true;
				sendControl(11);
			}
			return;
		}
		
		//使非自动转动的结果会自动停下来
		asyncCommand(new Runnable() {
			@Override
			public void run() {
				sendControl(0);	
			}
		});
	}
	
	@Override
	public void onMoveTo(Point viewPoint, int viewWidth, int viewHeight) {
		// Picks a cell with row = y*3/viewHeight and column = x*3/viewWidth. The edge midpoints
		// give 1, 2, 3 and 6, the same step codes onCameraAction uses, and the centre gives 0.
		// Example: in a 600×900 view, x=850, y=50 gives row 0, column 2, so command 7.
		Integer command = new Integer[][]{
			{4,1,7},
			{3,0,6},
			{5,2,8},
		}[viewPoint.y*3/viewHeight][viewPoint.x*3/viewWidth];
		
		sendControl(command);
		
		// A centre tap sends 0 and clears both scan flags, so it also stops a scan. Any other cell
		// is followed by a 0 through asyncCommand.
		if(command == 0){
			ReSetMovingIndicators(false);
			return;
		}else{
			//使非自动停止的会自动停下来
			asyncCommand(new Runnable() {
				@Override
				public void run() {
					sendControl(0);
				}
			});
		}
	}
	
	@Override
	public void onPreset(int indexOfPreset) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/decoder_control.cgi?command=15&sit={2}&user={3}&pwd={4}&res=1&rnd={5}", getHost(), getPort(), indexOfPreset, config.getEncUser(), config.getEncPassword(), UUID.randomUUID().toString()));
	}

	@Override
	public boolean requireRtspPort() {
		return true;
	}

	protected void sendControl(int command) {
		callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/decoder_control.cgi?user={2}&pwd={3}&command={4}&rnd={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), command, UUID.randomUUID().toString()));
	}
	
	@Override
	public boolean supportAlarmSwitch() {
		return true;
	}
	
	@Override
	public boolean supportH264() {
		return true;
	}
}
