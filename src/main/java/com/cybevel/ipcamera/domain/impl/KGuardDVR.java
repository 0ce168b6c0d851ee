/*
 * Describes a DVR channel streamed as MJPEG. Its stream URL carries the camera number and the
 * encoded user name and password as query parameters, with a random value last.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class KGuardDVR extends BaseCameraProxy {

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/wappaint?camera_no={2}&animation=1&adelay=125&name={3}&password={4}&pic_size=2&r={5}", config.host, config.port, config.cameraNo, config.getEncUser(), config.getEncPassword(), UUID.randomUUID().toString());
    }

    /**
     * Runs the base checks first, then requires a camera number. The empty test must come before
     * isDigitsOnly, because isDigitsOnly treats an empty string as digits only.
     */
    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        if (TextUtils.isEmpty(config.cameraNo))
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        if (!TextUtils.isDigitsOnly(config.cameraNo))
            throw new CameraConfigValidateException("Camera no must be integer.");
    }
}
