/*
 * Hi35xx camera proxy that reports H.264 as its stream type and builds an RTSP URL on the separate
 * RTSP port, with the encoded user and password inside the path. It still provides HTTP JPEG and
 * MJPEG URLs on the web port, and reports audio as unsupported.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class Hi35xx extends BaseCameraProxy {

    @Override
    public String getCameraProductDesc() {
        return "Hi35xx";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.hi35xx";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.H264;
    }

    @Override
    public String getH264StreamUrl() {
        // The host comes from getHost() here, while the HTTP URLs below use config.host directly.
        return MessageFormat.format("rtsp://{0}:{1}/user={2}&password={3}&channel=1&stream=0.sdp?real_stream--rtp-caching=100", getHost(), config.rtspPort, config.getEncUser(), config.getEncPassword());
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/stream/video.jpeg", config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/stream/video.mjpeg", config.host, config.port);
    }

    @Override
    public boolean requireRtspPort() {
        return true;
    }

    @Override
    public boolean supportAudio() {
        return false;
    }

    @Override
    public boolean supportH264() {
        return true;
    }
}
