/*
 * Builds URLs for a camera that serves single JPEG images, where the stream and the snapshot share
 * one GetImage.cgi address and the channel comes from the configured camera number.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class ChannelVision extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        int channel = 0;
        try {
            // Camera numbers start at 1 but CH starts at 0, so cameraNo "1" gives CH=0; a
            // non-numeric value prints the stack trace and leaves channel at 0.
            channel = Integer.parseInt(config.cameraNo) - 1;
        }catch (NumberFormatException ex){
            ex.printStackTrace();
        }
        return MessageFormat.format("http://{0}:{1}/GetImage.cgi?CH={2}", config.host, config.port, channel);
    }

    @Override
    public String getSnapshotUrl() {
        return getStreamUrl();
    }
}
