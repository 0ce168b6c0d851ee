/*
 * HikVision variant that reports JPEG as its stream type. Its stream and snapshot URLs both point
 * to the same picture endpoint, using channel 1 when no camera number is set. Audio and RTSP
 * settings come from HikVisionCam.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class HikVisionCamJpeg extends HikVisionCam {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getSnapshotUrl() {
        String cam = TextUtils.isEmpty(config.cameraNo) ? "1" : config.cameraNo;
        return MessageFormat.format("http://{0}:{1}/Streaming/Channels/{2}/picture", config.host, config.port, cam);
    }

    @Override
    public String getStreamUrl() {
        String cam = TextUtils.isEmpty(config.cameraNo) ? "1" : config.cameraNo;
        return MessageFormat.format("http://{0}:{1}/Streaming/Channels/{2}/picture", config.host, config.port, cam);
    }
}
