package com.cybevel.ipcamera.stream;

/**
 * Callback for status info
 */
public interface StatusListener {

    void onStatus(int code, String statusText);

}
