/*
 * Builds the MJPEG stream URL and the still-image URL for a camera that takes a res value of half
 * or full, with an optional camera number appended to the path. Both builders choose their
 * template by whether config.cameraNo is null, and fill res from getCameraSizeStr().
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Arecont extends BaseCameraProxy {
    /**
     * Small and medium both map to half, so only the large size differs.
     */
    @Override
    public String SmallResolution() {
        return "half";
    }

    @Override
    public String MediumResolution() {
        return "half";
    }

    @Override
    public String LargeResolution() {
        return "full";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        String SNAPSHOT_URL ;
        if(config.cameraNo==null)
        SNAPSHOT_URL = "http://{0}:{1}/image?res={2}";
        else
        SNAPSHOT_URL="http://{0}:{1}/image{2}?res={3}";
        // Each format call must match the template chosen above, because the res argument moves
        // from position 2 to position 3.
        return config.cameraNo==null?MessageFormat.format(SNAPSHOT_URL, config.host, config.port, getCameraSizeStr()):MessageFormat.format(SNAPSHOT_URL, config.host, config.port,config.cameraNo, getCameraSizeStr());
    }

    @Override
    public String getStreamUrl() {
        String STREAM_URL;
        if(config.cameraNo==null)
        STREAM_URL = "http://{0}:{1}/mjpeg?res={2}";
        else
        STREAM_URL = "http://{0}:{1}/mjpeg{2}?res={3}";
        return config.cameraNo==null?MessageFormat.format(STREAM_URL, config.host, config.port, getCameraSizeStr()):MessageFormat.format(STREAM_URL, config.host, config.port,config.cameraNo, getCameraSizeStr());
    }
}
