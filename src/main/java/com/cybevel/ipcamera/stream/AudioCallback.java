package com.cybevel.ipcamera.stream;

/**
 * Listener for stream start, stop, status codes and audio data.
 */
public interface AudioCallback {
    void onStart();

    void onStop();

    void onStatus(int status);

    void onAudioData(byte[] data);
}
