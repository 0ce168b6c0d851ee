package com.cybevel.ipcamera.stream;

/**
 * Listener for talk start, stop, the recording sample rate and audio data.
 */
public interface AudioCallback {
    void onStart();

    void onStop();

    void setSampleRate(int sampleRate);

    void onAudioData(byte[] data);
}
