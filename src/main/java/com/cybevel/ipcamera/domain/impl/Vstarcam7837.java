/*
 * Reuses Vstarcam6836's movement, tap, scan and audio handling, but puts loginuse/loginpas instead
 * of user/pwd in the alarm, snapshot and stream URLs. getCameraStreamType still reports MJPEG.
 * supportH264 and requireRtspPort return true, and getH264StreamUrl builds an RTSP address from
 * config.host and config.rtspPort.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Vstarcam7837 extends Vstarcam6836{

	@Override
	public void alarmSwitch(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setSingleChoiceItems(new String[] {"On", "Off"}, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "On" (index 0) sends command 94 and "Off" sends 95, the same codes as the parent
				// dialog but with loginuse/loginpas credentials.
				callProxyUrl(MessageFormat.format("http://{0}:{1}/decoder_control.cgi?command={4}&loginuse={2}&loginpas={3}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), 94+which));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_alarm_switch);
		builder.show();
	}
	
	@Override
	public String getCameraProductDesc() {
		return "Vstarcam";
	}

	@Override
	public String getCameraProductToken() {
		return "com.cybevel.ipcamera.product.foscam";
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
	public String getSnapshotUrl() {
		return MessageFormat.format("http://{0}:{1}/snapshot.cgi?loginuse={2}&loginpas={3}&Resolution={4}&rate={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr());
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/videostream.cgi?loginuse={2}&loginpas={3}&Resolution={4}&rate={5}", getHost(), getPort(), config.getEncUser(), config.getEncPassword(), getCameraSizeStr(), getCameraQualityStr());
	}

	@Override
	public String getTapToCenterDesc() {
		return "TAP TO MOVE";
	}
	
	@Override
	public boolean requireRtspPort() {
		return true;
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
