/*
 * Builds the stream, snapshot and audio addresses for one channel of a recorder, using RTSP for
 * H.264 and audio and HTTP for single JPEG pictures. Every address appends the literal 01 to
 * config.cameraNo, so camera number 3 gives channel 301. validateConfig requires that number to be
 * a non-empty string of digits.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.AudioStreamFactory.AudioStreamType;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.text.MessageFormat;

public class TruVisionDVR extends BaseCameraProxy {

    @Override
    public AudioStreamType getAudioStreamType() {
        return AudioStreamType.StandardRTSP;
    }

    @Override
    public String getAudioUrl() {
        // Audio and H.264 share the same RTSP channel address.
        return MessageFormat.format(
                "rtsp://{0}:{1}/PSIA/streaming/channels/{2}01", config.host,
                config.rtspPort, config.cameraNo);
    }

    @Override
    public String getCameraProductDesc() {
        return "TruVision";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.truvision";
    }

    @Override
    public StreamType getCameraStreamType() {
        return StreamType.JPEG;
    }

    @Override
    public String getH264StreamUrl() {
        return MessageFormat.format(
                "rtsp://{0}:{1}/PSIA/streaming/channels/{2}01", config.host,
                config.rtspPort, config.cameraNo);
    }

    @Override
    public String getSnapshotUrl() {
        // Snapshot and stream share one picture URL, which matches the JPEG stream type.
        return MessageFormat.format(
                "http://{0}:{1}/PSIA/Streaming/channels/{2}01/picture",
                config.host, config.port, config.cameraNo);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format(
                "http://{0}:{1}/PSIA/Streaming/channels/{2}01/picture",
                config.host, config.port, config.cameraNo);
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

    @Override
    public boolean supportH264() {
        return true;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();

        // The emptiness check comes first because TextUtils.isDigitsOnly returns true for an empty
        // string.
        if (TextUtils.isEmpty(config.cameraNo)) {
            throw new CameraConfigValidateException(
                    "Camera no cannot be empty.");
        }
        if (!TextUtils.isDigitsOnly(config.cameraNo)) {
            throw new CameraConfigValidateException(
                    "Camera no must be integer.");
        }
    }
}
