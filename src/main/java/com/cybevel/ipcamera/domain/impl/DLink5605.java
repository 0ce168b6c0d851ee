/*
 * Adds pan, tilt, zoom, patrol and preset control for a camera that takes relative-position
 * commands through one control CGI, on top of the DLink behaviour it inherits. Every command is
 * built as a URL from the configured host and port and passed to callProxyUrl. Each URL ends with
 * a fresh random UUID, so no two requests share a URL. Any action this class does not handle is
 * passed to DLink.
 */
package com.cybevel.ipcamera.domain.impl;

import android.graphics.Point;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink5605 extends DLink {
    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        // Directions map to signed offsets of 10: left is posX=-10 and right is posX=10. Up is
        // posY=10 and down is posY=-10, so positive Y means up. Zoom steps are ±0.3.
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=0&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=0&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=10&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-10&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=go_home&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Horizontal scan sends single_patrol and vertical scan sends single_pan. Neither
            // keeps any state, so each press sends the same one-shot command.
            case HORIZONTAL_SCAN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=single_patrol&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case VERTICAL_SCAN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=single_pan&{2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            // Actions not matched above are handled by DLink, which may throw
            // NotImplementException.
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public void onMoveTo(Point tapPoint, int width, int height) {
        // width / 2 is integer division done before the widening to double, so an odd width rounds
        // down. For example, 641 gives 320.0.
        double centerScreenX = width / 2;
        double centerScreenY = height / 2;
        double tapX = tapPoint.x;
        double tapY = tapPoint.y;

        // Divides by 4 horizontally and by 3.5 vertically, and flips Y because screen Y grows
        // downward. Example: view 640x480, tap (480,120), centre (320,240). moveX = 160/4 = 40,
        // and moveY = 120/3.5 = 34.28, which the cast below truncates to 34.
        double moveX = (tapX - centerScreenX) / 4;
        double moveY = (centerScreenY - tapY) / 3.5;
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX={2}&posY={3}&{4}",
                config.host, config.port, (int) moveX, (int) moveY, UUID.randomUUID().toString()));
    }

    @Override
    public void onPreset(int index) {
        // The preset index is sent unchanged as presetId, with no range check.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=goto_preset_position&presetId={2}&{3}",
                config.host, config.port, index, UUID.randomUUID().toString()));
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO CENTER";
    }
}
