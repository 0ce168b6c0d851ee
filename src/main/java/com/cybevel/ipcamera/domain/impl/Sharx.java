/*
 * Serves MJPEG from stream.jpg with no camera control of its own. Snapshots reuse the stream URL,
 * which gets a new random UUID each time it is built.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Sharx extends BaseCameraProxy {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return getStreamUrl();
    }

    @Override
    public String getStreamUrl() {
        // The UUID is appended as a bare query item, so each call returns a different URL.
        return MessageFormat.format("http://{0}:{1}/stream.jpg?{2}",
                config.host, config.port, UUID.randomUUID().toString());
    }

}
