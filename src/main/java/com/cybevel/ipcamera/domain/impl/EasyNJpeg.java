/*
 * Changes EasyN to show single JPEG snapshots: the stream type is JPEG, and the stream URL is the
 * snapshot URL.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.stream.StreamFactory;

public class EasyNJpeg extends EasyN {
    @Override
    public StreamFactory.StreamType getCameraStreamType() {
        return StreamFactory.StreamType.JPEG;
    }

    @Override
    public String getStreamUrl() {
        // Returns EasyN's snapshot0.cgi URL with credentials. It has no random part, so repeated
        // calls give the same URL.
        return getSnapshotUrl();
    }
}
