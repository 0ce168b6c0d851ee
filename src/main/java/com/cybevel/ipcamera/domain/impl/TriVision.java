/*
 * Supplies the HTTP addresses for a camera streamed as MJPEG. Live video comes from
 * /live/0/mjpeg.jpg and single snapshots come from /live/0/jpeg.jpg, both on the configured host
 * and port.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TriVision extends BaseCameraProxy {

    @Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/live/0/jpeg.jpg",
                config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/live/0/mjpeg.jpg",
                config.host, config.port);
    }

}
