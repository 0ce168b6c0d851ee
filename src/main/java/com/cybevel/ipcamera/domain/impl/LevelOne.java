/*
 * Adapts a camera whose MJPEG channel is chosen by a numeric camera number. Moves are sent as form
 * POSTs to ptz.cgi through postAction. Stream and snapshot URLs are plain GET paths with no random
 * suffix. validateConfig rejects a camera number that is empty or not all digits, since
 * getStreamUrl appends it to the channel path.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class LevelOne extends BaseCameraProxy  {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        // Camera number 2 yields the path /channel2.
        return MessageFormat.format("http://{0}:{1}/channel{2}",config.host,config.port,config.cameraNo);
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/admin/snapshot.cgi",config.host,config.port);
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        switch (action){
            case MOVE_LEFT:
                // The URL is fixed and the direction travels in the POST body: move=left, right,
                // up, down or home, with apply=0 and an empty ptz_ctl_id.
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "apply=0&move=left&ptz_ctl_id=");
                break;
            case MOVE_RIGHT:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "apply=0&move=right&ptz_ctl_id=");
                break;
            case MOVE_UP:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "apply=0&move=up&ptz_ctl_id=");
                break;
            case MOVE_DOWN:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "apply=0&move=down&ptz_ctl_id=");
                break;
            case MOVE_HOME:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "apply=0&move=home&ptz_ctl_id=");
                break;
            // Both scans post an empty body to the same endpoint. LevelOne2 reaches these cases by
            // passing its scans up to this method.
            case VERTICAL_SCAN:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "");
                break;
            case HORIZONTAL_SCAN:
                postAction(MessageFormat.format("http://{0}:{1}/cgi-bin/ptz.cgi", config.host, config.port), "");
                break;
            default:
                super.onCameraAction(action);
                break;
        }
    }

    /**
     * Checks run in order: base checks, then non-empty, then digits only. This order matters
     * because isDigitsOnly accepts an empty string.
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
