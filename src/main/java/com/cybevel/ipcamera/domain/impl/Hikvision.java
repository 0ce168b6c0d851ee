/*
 * HikVision variant that reports H.264 video and builds both the video and audio RTSP URLs on the
 * main configured port, so requireRtspPort returns false and no HTTP stream URL is given.
 * Validation demands a numeric camera number, because the RTSP paths use cameraNo with no
 * fallback.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Hikvision extends HikVisionCam {

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("rtsp://{0}:{1}/Streaming/Channels/{2}", config.host, config.port, config.cameraNo);
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.H264;
    }

    @Override
    public String getH264StreamUrl() {
        return MessageFormat.format("rtsp://{0}:{1}/Streaming/Channels/{2}", config.host, config.port, config.cameraNo);
    }

    @Override
    public String getStreamUrl() {
        // Returns null because video comes from getH264StreamUrl; snapshots still use the
        // inherited HTTP picture URL.
        return null;
    }

    @Override
    public boolean requireRtspPort() {
        return false;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {

        super.validateConfig();

        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");

        if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");

    }
}
