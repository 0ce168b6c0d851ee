/*
 * Provides an MJPEG stream fixed to profile 2 and a separate dms.jpg snapshot, reading host and
 * port through getHost and getPort instead of the config fields.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class DLink2310 extends BaseCameraProxy {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/ipcam/stream.cgi?nowprofileid=2", getHost(), getPort());
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/dms.jpg", getHost(), getPort());
    }
}
