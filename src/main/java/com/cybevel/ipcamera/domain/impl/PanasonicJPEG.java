/*
 * Identical to Panasonic, except that the stream type is JPEG and the stream URL targets
 * SnapshotJPEG instead of the MJPEG endpoint.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class PanasonicJPEG extends Panasonic {

	public StreamFactory.StreamType getCameraStreamType(){ return StreamFactory.StreamType.JPEG; }
	public String getStreamUrl(){
		return MessageFormat.format("http://{0}:{1}/SnapshotJPEG?Resolution={2}&Quality={3}&rnd={4}", config.host, config.port,
				getCameraSizeStr(), getCameraQualityStr(), UUID.randomUUID().toString());
	}
}
