/*
 * Describes an MJPEG camera whose stream URL puts getCameraQualityStr into its framerate parameter
 * and ends with a random UUID. The motion, standard and clarity overrides return the numeric
 * strings this class offers.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;
import java.util.UUID;

public class JVC extends BaseCameraProxy {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/api/video?encode=jpeg&framerate={2}&boundary=on&{3}", config.host, config.port,getCameraQualityStr(),UUID.randomUUID().toString());
    }

    /**
     * The lowest of the three values; standard gives 20 and clarity 30.
     */
    @Override
    public String MotionQuality() {
        return "5";
    }

    @Override
    public String StandardQuality() {
        return "20";
    }

    @Override
    public String ClarityQuality() {
        return "30";
    }
}
