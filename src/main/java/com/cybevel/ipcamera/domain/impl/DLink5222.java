/*
 * Drives pan, tilt and zoom through cgi/ptdc.cgi: moves are relative steps of 10 on one axis, zoom
 * changes the magnification by 0.3, and presets go to a stored index. Two flags track whether a
 * pan patrol or a user patrol is running. Each scan action starts its patrol when its flag is
 * false and otherwise sends stop, and each stop clears both flags. ReSetMovingIndicators is
 * overridden to set the two fields declared here.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink5222 extends DLink5605 {
    protected boolean IsVeticalScaning;
    protected boolean IsHorizontalScaning;

    @Override
    protected void ReSetMovingIndicators(boolean b) {
        IsVeticalScaning = b;
        IsHorizontalScaning = b;
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                // Left is posX=-10 and right is posX=10; up is posY=10 and down is posY=-10, so a
                // positive Y moves up.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=0&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=0&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=10&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-10&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=go_home&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case ZOOM_IN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=0.3&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case ZOOM_OUT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=set_relative_zoom&zoom_mag=-0.3&{2}",
                        config.host, config.port,
                        UUID.randomUUID().toString()));
                break;
            case HORIZONTAL_SCAN:
                if (IsHorizontalScaning) {
                    // The stop command names no patrol, and ReSetMovingIndicators(false) clears
                    // both flags, so afterwards either scan action starts its patrol again.
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=stop",
                            config.host, config.port));
                    ReSetMovingIndicators(false);
                } else {
                    // Starting one patrol leaves the other flag unchanged, so a VERTICAL_SCAN
                    // during a pan patrol starts user_patrol instead of stopping.
                    IsHorizontalScaning = true;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=pan_patrol",
                            config.host, config.port));
                }
                break;
            case VERTICAL_SCAN:
                if (IsVeticalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=stop",
                            config.host, config.port));
                    ReSetMovingIndicators(false);
                } else {
                    IsVeticalScaning = true;
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=user_patrol",
                            config.host, config.port));
                }
                break;
            default:
                // All other actions go to DLink5605.
                super.onCameraAction(action);
        }
    }

    @Override
    public void onPreset(int position) {
        // Callers number presets from 1 but the index sent starts at 0, so onPreset(1) requests
        // index=0.
        callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi/ptdc.cgi?command=goto_preset_position&index={2}&{3}",
                config.host, config.port,
                position - 1,
                UUID.randomUUID().toString()));
    }
}
