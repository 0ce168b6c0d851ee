/*
 * Points the viewer at an MJPEG stream and maps five movement actions, plus preset recall, onto
 * MoveCamera.cgi requests. These requests differ only in Dir and CameraParam. Any other action
 * goes to the base class implementation.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Aviosys extends BaseCameraProxy {
    @Override
    public int getPresetNumber() {
        return 10;
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/Stream?Video", getHost(), getPort());
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    /**
     * Each direction and Home sends one request with an empty CameraParam. No separate stop
     * request is sent here.
     */
    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Left&CameraParam=", getHost(), getPort()));
                break;

            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Right&CameraParam=", getHost(), getPort()));
                break;

            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Up&CameraParam=", getHost(), getPort()));
                break;

            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Down&CameraParam=", getHost(), getPort()));
                break;

            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Home&CameraParam=", getHost(), getPort()));
                break;

            default:
                // Zoom, diagonal and scan actions go to the base implementation.
                super.onCameraAction(action);
        }
    }

    @Override
    public void onPreset(int presetNo) {
        // Example: presetNo 3 sends Dir=Recall&CameraParam=3, and getPresetNumber offers up to 10
        // presets.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/MoveCamera.cgi?Dir=Recall&CameraParam={2}", config.host, config.port, presetNo));
    }
}
