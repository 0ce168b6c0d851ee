/*
 * Changes the parent camera's video handling to the Foscam9820 stream type, turns off H.264, and
 * points the H.264 URL at the HTTP livestream video path.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class FosCam9820HD extends FosCam9820 {

	@Override
	public String getH264StreamUrl() {
		
		// The path matches the parent's audio URL except that it uses media=video.
		return MessageFormat.format("http://{0}:{1}/livestream/11?action=play&media=video", getHost(), getPort());
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.Foscam9820;
	}

	@Override
	public boolean supportH264() {
		return false;
	}

}
