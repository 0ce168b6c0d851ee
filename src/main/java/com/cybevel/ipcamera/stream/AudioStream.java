/*
 * Audio source contract: start begins fetching, read returns decoded sample blocks, stop ends it.
 */
package com.cybevel.ipcamera.stream;

import java.io.IOException;

/**
 * a packetized audio stream
 */
public interface AudioStream {

    public void start();

    public short[] read() throws IOException;

    public void stop();

    public AudioCallback asDataSource();
}
