/*
 * Same as WansView620 except for audio, which uses the RTSP audio type but reads from an HTTP
 * livestream URL on the HTTP port.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class WansView624 extends WansView620 {

	@Override
	public AudioStreamFactory.AudioStreamType getAudioStreamType() {
		return AudioStreamFactory.AudioStreamType.RTSP;
	}

	@Override
	public String getAudioUrl() {
		return MessageFormat.format("http://{0}:{1}/livestream/11?action=play&media=audio", getHost(), getPort());
	}

	@Override
	public boolean supportAudio() {
		return true;
	}
}
