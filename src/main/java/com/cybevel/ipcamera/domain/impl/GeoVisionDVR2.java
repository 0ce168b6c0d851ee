/*
 * GeoVision DVR variant that needs no login. setupCamera reports success at once without any
 * network call, and getStreamUrl builds a plain JPEG URL from the 0-based camera index, which
 * getSnapshotUrl reuses. PTZ control and config checks come from GeoVisionDVR.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class GeoVisionDVR2 extends GeoVisionDVR {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return getStreamUrl();
    }

    @Override
    public String getStreamUrl() {
        int cam = 0;
        try {
            cam = Integer.parseInt(config.cameraNo) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String url = MessageFormat.format("http://{0}:{1}/cam{2}.jpg", config.host, config.port, cam);
        // Prints the URL to standard output on every call.
        System.out.println(url);

        return url;
    }

    @Override
    public void setupCamera(ICameraProxy.OnCameraSetupListener listener) {
        listener.onSuccess();
    }
}
