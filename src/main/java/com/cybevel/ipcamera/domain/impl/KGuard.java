/*
 * Adapts an MJPEG camera to BaseCameraProxy. The stream URL takes its resolution parameter from
 * getCameraSizeStr, and pan/tilt actions become GET requests to ptz.cgi at speed 20, each ending
 * with a random value. Horizontal scan is a toggle backed by a per-instance flag, and other
 * actions go to the base class.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class KGuard extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/video.cgi?resolution={2}&random={3}", config.host, config.port, getCameraSizeStr(), UUID.randomUUID().toString());
    }

    /**
     * These are the resolution keywords this class offers, from largest to smallest. getStreamUrl
     * reads the chosen size through getCameraSizeStr.
     */
    @Override
    public String LargeResolution() {
        return "vga";
    }

    @Override
    public String MediumResolution() {
        return "qvga";
    }

    @Override
    public String SmallResolution() {
        return "qqvga";
    }

    @Override
    public String getTapToCenterDesc() {
        return "TAP TO MOVE";
    }

    /**
     * Records whether this instance last switched autopan on. It starts false, so the first
     * HORIZONTAL_SCAN turns autopan on and the next turns it off. The flag lives only in this
     * object and is never read back from the camera.
     */
    private boolean IsHorizontalScaning;
    @Override
    public void onCameraAction(CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                // Each move request carries speed=20 and a random query value, so its URL is
                // unique.
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?move=left&speed=20&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?move=right&speed=20&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?move=up&speed=20&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?move=down&speed=20&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?move=home&speed=20&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                break;
            case HORIZONTAL_SCAN:
                if (IsHorizontalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?speed=20&autopan=off&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                    IsHorizontalScaning = false;
                }
                else {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/ptz.cgi?speed=20&autopan=on&random={2}", config.host, config.port, UUID.randomUUID().toString()));
                    IsHorizontalScaning = true;
                }
                break;
            // VERTICAL_SCAN has no case here, so it reaches the base implementation together with
            // any other unmapped action.
            default:
                super.onCameraAction(action);
                break;
        }
    }
}
