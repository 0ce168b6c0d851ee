/*
 * Serves one DVR channel as a JPEG stream whose URL is built from host, port, a zero-based channel
 * and the camera size string; validateConfig requires a non-empty digit string before cam() parses
 * it.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class iCatchDVR extends BaseCameraProxy{

    /**
     * Camera number "1" gives ch=0; a parse failure prints the trace and falls back to 0.
     */
    protected int cam() {
        int cameraNo = 0;
        try {
            cameraNo = Integer.parseInt(config.cameraNo) - 1;
        } catch (NumberFormatException ne) {
            ne.printStackTrace();
        }
        return cameraNo;
    }
    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        if (TextUtils.isEmpty(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        }
        if (!TextUtils.isDigitsOnly(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no must be integer.");
        }
    }
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }
    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/net_jpeg.cgi?ch={2}&{3}",
                config.host, config.port, cam(), getCameraSizeStr());
    }
    @Override
    public String getSnapshotUrl() {
        // Snapshots reuse the stream's JPEG URL.
        return getStreamUrl();
    }
}
