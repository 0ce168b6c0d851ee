/*
 * Drives a camera through camctrl.cgi with named move, home and auto-pan commands. It also streams
 * single JPEG frames instead of the stream inherited from DLink5220. Each URL carries a random
 * UUID in r or rnd. Horizontal scan works as a toggle kept in one boolean field. Every action not
 * handled here goes to DLink5220.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink6620 extends DLink5220 {
    /**
     * Local guess of whether auto-pan is running. It starts false and is flipped on every
     * HORIZONTAL_SCAN press, whatever the camera does with the request.
     */
    private boolean IsHorizontalScaning;

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=left&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=right&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=up&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=down&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?move=home&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case HORIZONTAL_SCAN:
                // The first press sends auto=pan and the second sends auto=stop, so presses
                // alternate.
                if (!IsHorizontalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=pan&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                } else {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/camctrl.cgi?auto=stop&r={2}", config.host, config.port, UUID.randomUUID().toString()));
                }
                IsHorizontalScaning = !IsHorizontalScaning;
                break;
            // Zoom, vertical scan and any other actions are delegated to DLink5220.
            default:
                super.onCameraAction(action);
                break;
        }
    }

    @Override
    public String getStreamUrl() {
        // Each call returns a new URL for a single JPEG frame, because the rnd value changes every
        // time.
        return MessageFormat.format("http://{0}:{1}/cgi-bin/video.jpg?rnd={2}", config.host, config.port, UUID.randomUUID().toString());
    }
}
