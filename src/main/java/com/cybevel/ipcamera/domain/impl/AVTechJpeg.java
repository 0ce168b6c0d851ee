/*
 * Variant of AVTech for cameras without MJPEG. The stream URL asks for media=JPEG, the same
 * request as the snapshot, and the stream type is JPEG, so video is built from single pictures
 * fetched one after another. The channel and rnd rules are the same as in AVTech.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * an implementation of AVTECH webcams that streams single JPEG images.
 * 
 */
public class AVTechJpeg extends AVTech {

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.JPEG;
	}

	@Override
	public String getStreamUrl() {
		String url = config.cameraNo == null || config.cameraNo.length()==0?
				"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=JPEG&resolution={2}&rnd={3}"
						:"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=JPEG&resolution={2}&channel={3}";
		
		return MessageFormat.format(url, config.host, config.port, getCameraSizeStr(),
				config.cameraNo == null || config.cameraNo.length()==0
						? UUID.randomUUID().toString() : config.cameraNo);
	}
}
