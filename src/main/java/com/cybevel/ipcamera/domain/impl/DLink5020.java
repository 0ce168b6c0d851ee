/*
 * Adds audio to DLink5222's pan, tilt and zoom control: WAVE audio at 16000 Hz from dgaudio.cgi,
 * with supportAudio returning true.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.AudioStreamFactory;

import java.text.MessageFormat;

public class DLink5020 extends DLink5222 {
    @Override
    public boolean supportAudio(){
       return true;
    }
    @Override
    public AudioStreamFactory.AudioStreamType getAudioStreamType() {
        return AudioStreamFactory.AudioStreamType.WAVE;
    }

    @Override
    public String getAudioUrl() {
        return MessageFormat.format("http://{0}:{1}/dgaudio.cgi", config.host, config.port);
    }

    @Override
    public int getAudioSampleRate() {
        return 16000;
    }
}
