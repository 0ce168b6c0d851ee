/*
 * Reads one channel of a Nuvico DVR as a series of JPEG images over HTTP. The channel comes from
 * config.cameraNo and the credentials are placed in the query string; snapshots use the same URL.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class  NuvicoDVR extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        // Base checks run first. After that, cameraNo must be non-empty and digits only, so "3"
        // passes while "3a" or "-1" is rejected.
        super.validateConfig();
        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        else if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/jpg.cgi?refresh=&id={2}&pass={3}&channel={4}&{5}", config.host, config.port, config.getEncUser(), config.getEncPassword(), config.cameraNo, UUID.randomUUID().toString());
    }

    @Override
    public String getSnapshotUrl() {
        // Each call builds a new UUID, so every snapshot request has a distinct URL.
        return getStreamUrl();
    }
}
