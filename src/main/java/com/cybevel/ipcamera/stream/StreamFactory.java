/*
 * Chooses a FrameSource implementation for a camera from what its proxy reports, returning null
 * when no case matches.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.domain.ICameraProxy;

/**
 * MJPEG, JPEG, RTSP stream factory
 */
public class StreamFactory {

    public enum StreamType {
        MJPEG, JPEG, H264, Foscam9820
    }

    public enum H264Transport {
        RTSP, DirectStream, HTTP
    }


    /**
     * With preferH264 and H.264 support, the H.264 transport picks the class; a transport not
     * matched falls through to the camera stream type, e.g. an MJPEG camera then gets the MJPEG
     * reader.
     */
    public static FrameSource create(ICameraProxy proxy, boolean preferH264, StatusListener listener) {

        if (preferH264 && proxy.supportH264()) {
            switch (proxy.getH264Type()) {
                case HTTP:
                    return new CanonH264Stream(proxy, listener);
                case RTSP:
                    return new RtspVideoClient(proxy, listener);
                case DirectStream:
                    return new H264Stream(proxy, listener);
            }
        }

        switch (proxy.getCameraStreamType()) {

            case MJPEG:
                return MjpegFrameReader.open(proxy, listener);

            case JPEG:
                return new JpegFrameSource(proxy, listener);

            case Foscam9820:
                return new H264StreamClient(proxy, listener);

            case H264:
                return new RtspVideoClient(proxy, listener);
        }

        return null;
    }

}
