/*
 * Points a RayVision DVR channel at its net_jpeg.cgi endpoint and uses that single-JPEG URL as
 * both stream and snapshot.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * RayVision Dvr series products
 */
public class RayVisionDVR extends BaseCameraProxy {

    /** {@inheritDoc} */
    public StreamFactory.StreamType getCameraStreamType(){ return StreamFactory.StreamType.JPEG; }

    /** {@inheritDoc} */
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        // getStreamUrl parses cameraNo as an int, so it has to be present and all digits.
        if(TextUtils.isEmpty(config.cameraNo)){ throw new CameraConfigValidateException("Camera no cannot be empty."); }
        if(!TextUtils.isDigitsOnly(config.cameraNo)){ throw new CameraConfigValidateException("Camera no must be integer."); }
    }

    /** {@inheritDoc} */
    public String getSnapshotUrl() { return getStreamUrl(); }

    /** {@inheritDoc} */
    public String getStreamUrl(){
        // cameraNo is one-based and ch is zero-based, so camera 1 requests ch=0. A fresh UUID is
        // appended as a bare query item.
        return MessageFormat.format("http://{0}:{1}/cgi-bin/net_jpeg.cgi?ch={2}&{3}", config.host, config.port, (Integer.parseInt(config.cameraNo) - 1), UUID.randomUUID().toString());
    }
}
