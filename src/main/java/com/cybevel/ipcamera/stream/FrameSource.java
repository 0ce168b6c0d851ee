package com.cybevel.ipcamera.stream;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * IP camera video stream
 * <p>
 * Provides a full-frame bitmap for each request.
 */
public interface FrameSource {

    /**
     * Capture a video frame
     *
     * @return a single video frame
     * @throws IOException
     */
    public Bitmap getSnapshot() throws IOException;

    void release();

}
