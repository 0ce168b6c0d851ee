/*
 * Drives a Mobotix camera as an MJPEG source over HTTP. Pan, tilt, zoom and tap-to-point are all
 * sent as click.cgi requests through callProxyUrl. Every URL ends in a freshly generated UUID. The
 * size and quality values in the stream URL come from getCameraSizeStr and getCameraQualityStr,
 * and the resolution and quality methods at the bottom supply fixed strings for them.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class Mobotix extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        // random trailing token keeps the request from being served from a cache
        return MessageFormat.format("http://{0}:{1}/control/faststream.jpg?stream=full&fps={2}&size={3}&{4}", config.host, config.port, getCameraQualityStr(), getCameraSizeStr(), UUID.randomUUID().toString());
    }


    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Each move is a relative step of 30 on one axis: left and down are negative, right and up
        // are positive. Zoom steps are +250 in and -200 out. MOVE_HOME sends center=yes instead of
        // a step. Any other action goes to the base class, which may throw NotImplementException.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?pan_x=-30&pan_y=0&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?pan_x=30&pan_y=0&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?pan_x=0&pan_y=30&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?pan_x=0&pan_y=-30&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?center=yes&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?zoomrel=250&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?zoomrel=-200&{2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point touchPt, int width, int height) {
        double x = touchPt.x;
        double y = touchPt.y;

        // The {n,number,#} pattern prints the touch coordinates without grouping or decimals. A
        // touch at (1234, 56) becomes x=1234&y=56 rather than x=1,234.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/control/click.cgi?x={2,number,#}&y={3,number,#}&mode=0&{4}", config.host, config.port, x, y, UUID.randomUUID().toString()));
    }

    @Override
    public String SmallResolution() {
        return "160x120";
    }

    @Override
    public String MediumResolution() {
        return "320x240";
    }

    @Override
    public String LargeResolution() {
        return "640x480";
    }

    @Override
    public String ClarityQuality() {
        return "0";
    }

    @Override
    public String StandardQuality() {
        return "20";
    }

    @Override
    public String MotionQuality() {
        return "10";
    }
}
