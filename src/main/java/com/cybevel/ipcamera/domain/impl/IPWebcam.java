/*
 * Proxy for an IP Webcam server: MJPEG video from videofeed, single frames from shot.jpg and WAV
 * audio from audio.wav, all on the configured host and port.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.BaseCameraProxy;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.text.MessageFormat;

public class IPWebcam extends BaseCameraProxy {

    @Override
    public int getAudioSampleRate() {
        // Sample rate reported for the WAV audio, 44100 samples per second.
        return 44100;
    }

    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.WAVE;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/audio.wav", config.host, config.port);
    }

    @Override
    public String getCameraProductDesc() {
        return "IP Webcam";
    }

    @Override
    public String getCameraProductToken() {
        return "com.cybevel.ipcamera.product.ipwebcam";
    }

    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/shot.jpg", config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/videofeed", config.host, config.port);
    }

    @Override
    public boolean supportAudio() {
        return true;
    }

}
