/*
 * Grandstream DVR variant that reports JPEG as its stream type. It reuses the parent's snapshot
 * path with the 0-based index from cam(), and inherits PTZ control and validation.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class GrandStreamDVRJpeg extends GrandStreamDVRMJpeg {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/snapshot/view{2}.jpg", config.host, config.port, cam());
    }
}
