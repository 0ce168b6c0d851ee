/*
 * Drives a camera that serves a JPEG stream over HTTP, audio and H.264 over RTSP on a separate
 * port, and pan, tilt and zoom through cammove.cgi. Every HTTP URL is built from config.host and
 * config.port with a new random UUID appended, so no two requests share a URL. Button actions map
 * one to one onto cammove.cgi move values, and taps on the view become one of eight directions
 * through a 3x3 grid. Actions not handled here are passed to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class ComPro extends BaseCameraProxy {

    @Override
    public String getAudioUrl(){
        // Audio and the H.264 stream both use the /medias1 RTSP path and depend on
        // config.rtspPort, and requireRtspPort below returns true.
        return MessageFormat.format("rtsp://{0}:{1}/medias1", getHost(), config.rtspPort);
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.StandardRTSP;
    }

    @Override
    public String getCameraProductDesc() {
        return "ComPro";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.compro";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getH264StreamUrl() {
        return this.getRTSPUrl(this.config.rtspPort) + "/medias1";
    }

    @Override
    public String getSnapshotUrl() {
        // Snapshots reuse the stream URL, so each snapshot request also gets a new UUID.
        return getStreamUrl();
    }

    @Override
    public String getStreamUrl() {
        // The n parameter is a new random UUID on every call, so two calls never return the same
        // URL.
        return MessageFormat.format("http://{0}:{1}/mjpegStreamer.cgi?n={2}", config.host, config.port, UUID.randomUUID().toString());
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // The cases differ only in the move value; ZOOM_IN and ZOOM_OUT send rZoomIn and rZoomOut
        // through the same endpoint as the moves.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "left", UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "right", UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "up", UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "down", UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "home", UUID.randomUUID().toString()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "rZoomIn", UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&r={3}",
                        config.host, config.port, "rZoomOut", UUID.randomUUID().toString()));
                break;
            default:
                // Actions with no cammove.cgi mapping are delegated to the base implementation.
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point point, int width, int height) {
        // the tapped point picks a cell of a 3x3 direction grid
        String[][] dirs = new String[][]{
                new String[]{"leftup", "up", "rightup"},
                new String[]{"left", "", "right"},
                new String[]{"leftdown", "down", "rightdown"}
        };
        // Integer division maps the tap to a row and a column from 0 to 2. On a 300x300 view,
        // (250, 50) gives row 0 and column 2, which is rightup, and a tap in the middle cell picks
        // the empty string.
        String dir = dirs[point.y * 3 / height][point.x * 3 / width];
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/view/cammove.cgi?move={2}&{3}",
                config.host, config.port, dir, UUID.randomUUID().toString()));
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }
    @Override
    public boolean supportAudio(){
        return true;
    }

    @Override
    public boolean supportH264() {
        return true;
    }
}
