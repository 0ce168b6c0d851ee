/*
 * HikVision camera proxy: MJPEG video and JPEG snapshots come over HTTP from the
 * Streaming/Channels paths, and audio is read as standard RTSP on the RTSP port, which
 * requireRtspPort reports as required.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class HikVisionCam extends BaseCameraProxy {


    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.StandardRTSP;
    }

    @Override
    public String getAudioUrl() {
        // Uses cameraNo as configured, with no default, unlike the HTTP URLs below.
        return MessageFormat.format("rtsp://{0}:{1}/Streaming/Channels/{2}", config.host, config.rtspPort, config.cameraNo);
    }


    @Override
    public String getCameraProductDesc() {
        return "HikVision";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.hikvision";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        // An empty camera number falls back to channel 1, giving .../Streaming/Channels/1/picture.
        String cam = TextUtils.isEmpty(config.cameraNo) ? "1" : config.cameraNo;
        return MessageFormat.format("http://{0}:{1}/Streaming/Channels/{2}/picture", config.host, config.port, cam);
    }

    @Override
    public String getStreamUrl() {
        // Same fallback for the preview path.
        String cam = TextUtils.isEmpty(config.cameraNo) ? "1" : config.cameraNo;
        return MessageFormat.format("http://{0}:{1}/Streaming/Channels/{2}/preview", config.host, config.port, cam);
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }
}
