/*
 * Reads the single image out.jpg rather than an MJPEG stream, so the stream type is JPEG;
 * everything else comes from BaseCameraProxy.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class YawcamJpeg extends BaseCameraProxy {

    @Override
    public StreamType getCameraStreamType() {
        return StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/out.jpg", 
                                    config.host, config.port);
    }
    
}
