/*
 * Wraps AVTech cameras that serve MJPEG video and JPEG snapshots from one CGI script. Both URLs
 * come from the host, port and size string in the config. When no camera number is set, a random
 * UUID fills the last slot as an rnd value, which makes every URL different; otherwise that slot
 * carries the channel number.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * an implementation of AVTECH webcams.
 * 
 */
public class AVTech extends BaseCameraProxy {

	/**
	 * Vendor resolution tokens used for the large, medium and small size options.
	 */
	@Override
	public String LargeResolution() {
		return "VGA";
	}

	@Override
	public String MediumResolution() {
		return "QVGA";
	}

	@Override
	public String SmallResolution() {
		return "QCIF";
	}

	@Override
	public StreamFactory.StreamType getCameraStreamType() {
		return StreamFactory.StreamType.MJPEG;
	}

	@Override
	public String getSnapshotUrl() {
		// An empty or null cameraNo selects the rnd form of the template; any other value selects
		// the channel form.
		String url = config.cameraNo == null || config.cameraNo.length()==0?
		"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=JPEG&resolution={2}&rnd={3}"
				:"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=JPEG&resolution={2}&channel={3}";
		
		// config.port is a String, so MessageFormat inserts it as written; a number would have
		// gained a grouping separator, such as "8,080".
		return MessageFormat.format(url, config.host, config.port, getCameraSizeStr(),
				config.cameraNo == null || config.cameraNo.length()==0
						? UUID.randomUUID().toString() : config.cameraNo);
	}

	@Override
	public String getStreamUrl() {
		String url = config.cameraNo == null || config.cameraNo.length()==0?
				"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=MJPEG&resolution={2}&rnd={3}"
						:"http://{0}:{1}/cgi-bin/guest/Video.cgi?media=MJPEG&resolution={2}&channel={3}";
				
		return MessageFormat.format(url, config.host, config.port, getCameraSizeStr(),
				config.cameraNo == null || config.cameraNo.length()==0
						? UUID.randomUUID().toString() : config.cameraNo);
	}
}
