/*
 * Builds the HTTP URLs for a camera whose video is fetched as single JPEG images from images_cgi,
 * with the user and password placed in the query string from getEncUser and getEncPassword. It
 * also offers an infrared switch: infraredSwitch shows an Off/On dialog and sends the matching
 * videoother_cgi request through callProxyUrl.
 */
package com.cybevel.ipcamera.domain.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cybevel.ipcamera.R;
import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Beward extends BaseCameraProxy {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/images_cgi?user={2}&pwd={3}",
				config.host, config.port, config.getEncUser(), config.getEncPassword());
	}

	@Override
	public boolean supportInfraredSwitch() {
		return true;
	}

	@Override
	public void infraredSwitch(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Index 0 ("Off") is always preselected, whatever the lamp's current mode. Picking an item
		// sends the request at once, with no confirm step.
		builder.setSingleChoiceItems(new String[] { "Off", "On" }, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the picked index: 0 sends IRLampSpecMode=close and 1 sends open. These
				// URLs use getHost() and getPort(), while getStreamUrl reads config directly.
				if (which == 0) {
					callProxyUrl(MessageFormat.format("http://{0}:{1}/videoother_cgi?user={2}&pwd={3}&action=set&IRLampSpecMode=close",
							getHost(), getPort(), config.getEncUser(), config.getEncPassword()));
				} else {
					callProxyUrl(MessageFormat.format("http://{0}:{1}/videoother_cgi?user={2}&pwd={3}&action=set&IRLampSpecMode=open",
							getHost(), getPort(), config.getEncUser(), config.getEncPassword()));
				}
				dialog.dismiss();
			}
		});
		// Cancel has no listener, so it just closes the dialog and sends nothing.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setTitle(R.string.mnu_opt_infrared_switch);
		builder.show();
	}

	
}
