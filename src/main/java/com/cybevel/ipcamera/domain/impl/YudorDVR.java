/*
 * Drives a DVR channel over HTTP GET. The stream URL is returned for MJPEG viewing, while every
 * pan, tilt, zoom, home, scan and preset command is built with MessageFormat from host, port and a
 * channel derived by cam(), then sent through callProxyUrl. validateConfig checks the camera
 * number that cam() parses. The scan flags are the only state kept between calls, and they make
 * the scan actions alternate between starting and stopping auto-pan.
 */
package com.cybevel.ipcamera.domain.impl;

import android.text.TextUtils;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.CameraConfigValidateException;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * This is special for Yudor DVR.
 */
public class YudorDVR extends BaseCameraProxy {
    protected boolean IsVeticalScaning;
    /**
     * This is the flag the scan toggle tests: it is set once AUTOPAN is sent and cleared with the
     * vertical flag once PANSTOP is sent.
     */
    protected boolean IsHorizontalScaning;

    protected void ReSetMovingIndicators(boolean scanning) {
        IsVeticalScaning = scanning;
        IsHorizontalScaning = scanning;
    }

    /**
     * Turns the one-based camera number into a zero-based index, so "3" gives 2. If parsing fails,
     * for example on a digit string too large for an int, the trace is printed and 0 is returned;
     * "0" yields -1.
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
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public void validateConfig() throws CameraConfigValidateException {
        super.validateConfig();
        // Checked after the base validation, so an empty value gets its own error before the
        // digits-only test.
        if (TextUtils.isEmpty(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no cannot be empty.");
        }
        if (!TextUtils.isDigitsOnly(config.cameraNo)) {
            throw new CameraConfigValidateException("Camera no must be integer.");
        }
    }

    @Override
    public String getStreamUrl() {
        // Adds one back to cam(), so camera number "3" streams CH=3, while the PTZ commands below
        // send cam() itself, CH=2. The rnd parameter carries getCameraSizeStr().
        return MessageFormat.format("http://{0}:{1}/GetData.cgi?CH={2}&rnd={3}", config.host, config.port, (cam() + 1), getCameraSizeStr());
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) {
        String url;
        switch (action) {
            case MOVE_RIGHT:
                // Each PTZ URL ends with a fresh random UUID, so no two command requests share a
                // query string.
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=RIGHT&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case MOVE_LEFT:
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=LEFT&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case MOVE_UP:
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=UP&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case MOVE_DOWN:
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=DOWN&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case MOVE_HOME:
                // Home is the only movement sent without a SPEED parameter.
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&CMD=HOME&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case HORIZONTAL_SCAN:
            case VERTICAL_SCAN:
                // Both scan actions toggle auto-pan on and off
                if (IsHorizontalScaning) {
                    // A running scan is stopped by either scan action, which clears both flags;
                    // otherwise AUTOPAN is sent and only the horizontal flag is set, so presses go
                    // start, stop, start.
                    url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=PANSTOP&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                    callProxyUrl(url);
                    ReSetMovingIndicators(false);
                } else {
                    url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=AUTOPAN&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                    callProxyUrl(url);
                    IsHorizontalScaning = true;
                }
                break;
            case ZOOM_IN:
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=ZOOMIN&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            case ZOOM_OUT:
                url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=ZOOMOUT&rnd={3}", config.host, config.port, cam(), UUID.randomUUID().toString());
                callProxyUrl(url);
                break;
            // Any other action, diagonal moves included, sends no request.
            default:
                break;
        }
    }

    @Override
    public void onPreset(int preset) {
        // The preset number is passed unchanged as POINTER, with the same zero-based channel as
        // the moves.
        String url = MessageFormat.format("http://{0}:{1}/SetPTZ.cgi?CH={2}&SPEED=3&CMD=GOPRESET&POINTER={3}&rnd={4}", config.host, config.port, cam(), preset, UUID.randomUUID().toString());
        callProxyUrl(url);
    }
}
