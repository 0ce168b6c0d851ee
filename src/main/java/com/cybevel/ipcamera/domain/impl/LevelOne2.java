/*
 * Reuses LevelOne's config check and scan handling but replaces its stream, snapshot and movement
 * URLs. Moves become GET requests to ptctrl.cgi with a random ts value, and a tap picks one of
 * nine commands from a 3 by 3 grid over the preview.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class LevelOne2 extends LevelOne {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        // The camera number validated by LevelOne becomes the bare query string, for example
        // video.mjpeg?1.
        return MessageFormat.format("http://{0}:{1}/img/video.mjpeg?{2}", config.host,config.port,config.cameraNo);
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/video.jpg",config.host,config.port);
    }

    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        switch (action){
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?mv=L,5,5&ts={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?mv=R,5,5&ts={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?mv=U,5,5&ts={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?mv=D,5,5&ts={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?preset=move,103&ts={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Scan actions reach LevelOne, which posts an empty body to cgi-bin/ptz.cgi.
            case HORIZONTAL_SCAN:
            case VERTICAL_SCAN:
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point clickedPoint, int previewWidth, int previewHeigh) {

        // Corner cells send absolute position commands, and edge cells send the same mv commands
        // as the arrow actions. The centre cell sends an empty command, which leaves the URL as
        // ptctrl.cgi?&ts=...
        String[][] moveAreas = new String[][]{
                new String[]{"position=-48,36,5"    , "mv=U,5,5"        , "position=48,36,5"},
                new String[]{"mv=L,5,5"             , ""                , "mv=R,5,5"},
                new String[]{"position=-48,-36,5"   , "mv=D,5,5"        , "position=48,-36,5"},
        };

        // Example: a tap at (10, 10) on a 300 by 300 preview gives row 0 and column 0, so
        // position=-48,36,5 is sent. An x or y equal to the preview size gives index 3 and falls
        // outside the grid.
        int _row = clickedPoint.y * 3 / previewHeigh;
        int _col = clickedPoint.x * 3 / previewWidth;
        String cmd = moveAreas[_row][_col];
        callProxyUrl(MessageFormat.format("http://{0}:{1}/pt/ptctrl.cgi?{2}&ts={3}", config.host, config.port, cmd, UUID.randomUUID().toString()));
    }
}
