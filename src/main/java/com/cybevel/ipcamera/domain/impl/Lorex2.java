/*
 * Same as Lorex, but reads the MJPEG stream from /video.mjpg, still with a random UUID query.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;
import java.util.UUID;

public class Lorex2 extends Lorex {

	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/video.mjpg?{2}",
				config.host,
				config.port,
				UUID.randomUUID().toString());
	}

}
