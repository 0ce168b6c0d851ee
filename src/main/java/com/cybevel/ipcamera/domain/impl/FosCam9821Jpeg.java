/*
 * Changes the parent camera's video to JPEG stills, each fetched from the snapPicture2 command.
 * Controls, presets and setup are all inherited unchanged.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class FosCam9821Jpeg extends FosCam9821 {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		// The URL is the same as the inherited getSnapshotUrl, so stream and snapshot fetch the
		// same image.
		return MessageFormat.format(
				"http://{0}:{1}/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr={2}&pwd={3}",
				this.getHost(), this.getPort(), this.config.getEncUser(),
				this.config.getEncPassword());

		
	}
}
