/*
 * Points an MJPEG stream at video.mjpg on the configured host and port, leaving all other
 * behaviour to BaseCameraProxy.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class Yawcam extends BaseCameraProxy {

    @Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/video.mjpg", 
                                    config.host, config.port);
    }
}
