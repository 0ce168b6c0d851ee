/*
 * Keeps the LinkSys controls but reads video from /img/video.mjpeg with a random UUID query.
 */
package com.cybevel.ipcamera.domain.impl;

import java.text.MessageFormat;
import java.util.UUID;

public class LinkSys2 extends LinkSys {
	@Override
	public String getStreamUrl() {
		return MessageFormat.format("http://{0}:{1}/img/video.mjpeg?{2}",
				config.host, config.port, UUID.randomUUID().toString());
	}
}
