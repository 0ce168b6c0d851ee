/*
 * Describes an HTTP camera that serves MJPEG. The stream URL joins the configured host and port
 * and ends with a fresh random UUID, so each call returns a different URL.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class IPX extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/ipcam/mjpeg.cgi?language=ie&{2}", config.host, config.port, UUID.randomUUID().toString());
    }
}
