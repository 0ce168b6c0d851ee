/*
 * Grandtec camera proxy that serves MJPEG from video.cgi and stills from still.jpg on the
 * configured host and port. Each pan, tilt or home action becomes one GET to Pantiltctrl.cgi with
 * a DirMove code, and no stop request follows it.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Grandtec extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/still.jpg", config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/video.cgi", config.host, config.port);
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                // Left is DirMove 1 and right is 0; up and down follow as 2 and 3, and home as 5.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/Pantiltctrl.cgi?DirMove=1", config.host, config.port));
                break;

            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/Pantiltctrl.cgi?DirMove=0", config.host, config.port));
                break;


            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/Pantiltctrl.cgi?DirMove=2", config.host, config.port));
                break;

            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/Pantiltctrl.cgi?DirMove=3", config.host, config.port));
                break;

            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/Pantiltctrl.cgi?DirMove=5", config.host, config.port));

                break;

            default:
                // Zoom, scan and any other action go to BaseCameraProxy, and its declared
                // NotImplementException passes straight to the caller.
                super.onCameraAction(action);
        }
    }
}
