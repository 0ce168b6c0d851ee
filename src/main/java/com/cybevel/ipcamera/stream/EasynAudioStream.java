/*
 * Reads an Easyn camera's audio over HTTP and publishes decoded PCM through the base class's lock
 * and single chunk slot. startStream asks the camera to switch audio on, then reads the audio URL
 * on its own thread and feeds each read to parseStream. That state machine finds a four-byte sync
 * marker, reads a 12-byte header giving codec type and payload length, and copies payloads of
 * types 5 and 9 into a frame buffer while skipping other types. decodeFrame runs whenever that
 * buffer is full, and stop sends the matching audio-off command after stopping.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;

/**
 * Easyn audio stream
 */
public class EasynAudioStream extends AbstractAudioStream {

    ByteBuffer frameBuffer;
    int skipBytes = 0;
    int state = 0;
    private InputStream responseStream;
    /**
     * Codec from the latest header; decodeFrame treats 5 as u-law and any other value as
     * little-endian PCM.
     */
    byte codecType = -1;
    /**
     * Payload bytes of the current packet still to consume.
     */
    int frameLength = 0;
    short[] frameSamples = new short[G726Codec.VOICE_FRAME_SIZE];
    OutputStream dumpStream;

    ByteBuffer headerBuffer = ByteBuffer.allocate(150);

    /**
     * Filter used by decodeFrame in place of the base class's outputSink.
     */
    IirFilter sink = new IirFilter();

    public EasynAudioStream(ICameraProxy proxy) {
        super(proxy);
    }


    private void parseStream(byte[] buffer, int nRead) {

        for (int i = 0; i < nRead; i++) {
            switch (state) {
                case 0:
                    headerBuffer.put(buffer[i]);
                    // After each byte the last four are compared with 00 00 01 A5; a 150-byte
                    // buffer that fills without them is logged and reset.
                    if (headerBuffer.position() >= 4) {
                        int savePos = headerBuffer.position();
                        headerBuffer.position(headerBuffer.position() - 4);
                        byte[] b = new byte[4];
                        headerBuffer.get(b);
                        headerBuffer.position(savePos);
                        if (b[0] == 0 && b[1] == 0 && b[2] == 1 && b[3] == (byte) 0xa5) {
                            state = 1;
                            headerBuffer.rewind();
                        } else if (headerBuffer.remaining() == 0) {
                            DebugLog.log("EASYN: unable to locate header: " + ProtocolUtils.toHexString(headerBuffer.array()));
                            headerBuffer.rewind();
                        }
                    }
                    break;
                case 1:
                    headerBuffer.put(buffer[i]);
                    // Header layout: byte 0 is the codec, bytes 1 and 2 a little-endian length,
                    // byte 3 adds multiples of 65536; e.g. 40 01 then 01 gives 320 + 65536 =
                    // 65856.
                    if (headerBuffer.position() == 12) {
                        byte [] header = new byte[12];
                        headerBuffer.position(0);
                        headerBuffer.get(header,0,header.length);
                        codecType = header[0];
                        frameLength = ProtocolUtils.readLittleEndianShort(header, 1);
                        byte b = header[3];
                        if ( b != 0) {
                            frameLength += b * 65536;
                        }
                        DebugLog.log("EASYN format + len: " + codecType + "," + frameLength);

                        if (codecType == 5 ||  codecType == 9) {

                            // The frame buffer is sized once by the first accepted packet, 2000
                            // bytes or 4000 for type 9, and later packets reuse it whatever their
                            // type.
                            if (frameBuffer == null) {
                                int bufferSize = 2000;
                                if(codecType == 9) {
                                    bufferSize = 4000;
                                }
                                frameBuffer = ByteBuffer.allocate(bufferSize);
                            }
                        } else {
                            // Unsupported payloads are skipped one byte at a time.
                            skipBytes = frameLength;
                        }
                        state = 2;
                        headerBuffer.rewind();
                    }
                    break;

                case 2:

                    if (skipBytes > 0) {
                        skipBytes--;
                        frameLength--;
                    } else {
                        // Copies as much as the current read, the packet and the frame buffer
                        // allow in one step; i advances by n - 1 because the for loop adds the
                        // final 1.
                        int n = Math.min(Math.min(nRead - i, frameLength), frameBuffer.remaining());
                        frameBuffer.put(buffer, i, n);
                        frameLength -= n;
                        i += n-1;
                    }

                    // A frame can span several packets and is decoded only once the buffer is
                    // full.
                    if (frameBuffer != null && frameBuffer.remaining() == 0 ) {
                        decodeFrame();
                        frameBuffer.rewind();
                    }

                    // A consumed payload sends the parser back to the sync search.
                    if (frameLength == 0) {
                        state = 0;
                    }
                    break;
            }
        }
    }

    private void decodeFrame() {
        // The whole array is decoded; in the PCM branch get fills frameSamples, so the buffer must
        // hold at least twice VOICE_FRAME_SIZE bytes.
        byte[] buffer = frameBuffer.array();
        DebugLog.log("EASYN decode " + buffer.length);
        if (dumpStream != null) {
            try {
                dumpStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        switch (codecType) {
            case 5:
                G726Codec.getCodec().decode711(buffer, frameSamples, G726Codec.TYPE_G711_ULAW);
                break;

            default:
                ByteBuffer wrapper = ByteBuffer.wrap(buffer);
                ShortBuffer sb = wrapper.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                sb.get(frameSamples);
        }
        sink.filter(frameSamples);
        DebugLog.log("EASYN decoded samples: "+frameSamples.length);
        // Same handoff as decodeChunk: a copy, the ready flag and a notify, all under lock.
        synchronized (lock) {
            pcmChunk = frameSamples.clone();
            chunkReady = true;
            lock.notify();
        }
    }



    @Override
    public void stop() {
        // super.stop runs first so a blocked read returns, then the camera is told to switch audio
        // off.
        super.stop();
        //stop request: audio.cgi?channel=0&onoff=0
        String stopUrl = MessageFormat.format("http://{0}:{1}/cgi-bin/audio.cgi?channel=0&onoff=0", config.host, config.port);
        sendCommand(stopUrl);
    }

    @Override
    protected void startStream() {

        new Thread() {
            @Override
            public void run() {
                try {
                    String request = proxy.getAudioUrl();

                    String url = MessageFormat.format("http://{0}:{1}/cgi-bin/audio.cgi?channel=0&onoff=1", config.host, config.port);
                    // The on command is sent asynchronously, so the GET below may start before the
                    // camera has processed it.
                    sendCommand(url);

                    HttpResponse response = proxy.getClient().get(request, null, null);
                    byte[] buffer = new byte[4096];
                    responseStream = response.getEntity().getContent();

                    // With dumpFile set, every raw frame is written to it before decoding.
                    if (dumpFile != null) {
                        dumpStream = new FileOutputStream(dumpFile);
                    }

                    while (!stopped) {
                        try {
                            int r = responseStream.read(buffer);
                            if (r < 0) {
                                break;
                            }
                            parseStream(buffer, r);
                        } catch (Exception e) {
                            DebugLog.logError("EASYN:" + e.getMessage(), e);
                            break;
                        }
                    }
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dumpStream != null) {
                        dumpStream.close();
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage(), e);
                }
            }
        }.start();
    }
}
