/*
 * Drives a camera whose video is fetched as single JPEG frames from cgi-bin/viewer/video.jpg, with
 * a new random rnd value on each request, and whose moves and horizontal pan go through
 * cgi-bin/viewer/camctrl.cgi. It keeps its own private IsHorizontalScaning flag, separate from the
 * protected one in DLink, and flips it on each HORIZONTAL_SCAN. Any other action, including zoom
 * and VERTICAL_SCAN, is handled by DLink.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.NotImplementException;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class DLink5220 extends DLink {
    /**
     * Has the same name as DLink's protected field but is a separate variable. Only this class's
     * HORIZONTAL_SCAN case reads or writes it, while DLink's scan code uses DLink's copy.
     */
    private boolean IsHorizontalScaning;

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/video.jpg?rnd={2}",
                config.host, config.port,
                UUID.randomUUID().toString());
    }

    @Override
    public String getSnapshotUrl() {
        // Snapshots reuse the stream URL, so each snapshot gets a new rnd value.
        return getStreamUrl();
    }

    @Override
    public void onCameraAction(ICameraProxy.CameraAction action) throws NotImplementException {
        switch (action) {
            case MOVE_LEFT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=left&r={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_RIGHT:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=right&r={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_UP:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=up&r={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_DOWN:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=down&r={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case MOVE_HOME:
                callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?move=home&r={2}",
                        config.host, config.port, UUID.randomUUID().toString()));
                break;
            case HORIZONTAL_SCAN:
                // The first call starts auto=pan and the next sends auto=stop; the flag is flipped
                // after either request.
                if (!IsHorizontalScaning) {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?auto=pan&r={2}",
                            config.host, config.port,
                            UUID.randomUUID().toString()));
                } else {
                    callProxyUrl(MessageFormat.format("http://{0}:{1}/cgi-bin/viewer/camctrl.cgi?auto=stop&r={2}",
                            config.host, config.port,
                            UUID.randomUUID().toString()));
                }
                IsHorizontalScaning = !IsHorizontalScaning;
                break;
            default:
                // Unhandled actions, such as zoom or vertical scan, use DLink's camctrl.cgi
                // commands and DLink's own flags.
                super.onCameraAction(action);
        }
    }
}
