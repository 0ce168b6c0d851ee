/*
 * Reads camera audio over HTTP as packets with 32-byte headers: byte 1 is the packet type and the
 * little-endian int at offset 4 is the payload length. parseChunk runs a byte-at-a-time state
 * machine over each read. Type 2 payloads describe the codec and set codec. Type 1 payloads are
 * audio, gathered into payloadBuffer and given to the inherited decodeChunk each time it fills.
 * Other types are skipped. startStream drives the parser from a background thread.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;

public class YcamAudioStream extends AbstractAudioStream {

    /**
     * Payload bytes still to discard for a packet of unknown type.
     */
    int skipRemaining = 0;
    /**
     * 0 while reading a header, 1 while reading a codec description, 2 while reading or skipping a
     * payload.
     */
    int headerState = 0;
    byte lastType = -1;
    /**
     * Payload bytes left in the current packet, counted down in states 1 and 2.
     */
    int payloadLength = 0;
    /**
     * Holds a packet header and, in state 1, the codec description that follows it.
     */
    ByteBuffer headerBuffer = ByteBuffer.allocate(150);
    /**
     * Allocated on the first audio packet, with a size fixed by the codec in use then; later codec
     * changes do not resize it.
     */
    ByteBuffer payloadBuffer;
    /**
     * Set by a codec description; stays null until one arrives.
     */
    ICameraProxy.SupportedCodec codec;

    public YcamAudioStream(ICameraProxy camera) {
        super(camera);
    }

    private void parseChunk(byte[] chunk, int chunkLength) {
        int index = 0;

        while (index < chunkLength) {
            switch (headerState) {
                case 0:
                    headerBuffer.put(chunk[index]);
                    if (headerBuffer.position() == 32) {
                        //header available
                        headerBuffer.position(0);
                        byte[] buffer = new byte[32];
                        headerBuffer.get(buffer);

                        byte type = buffer[1];
                        payloadLength = ProtocolUtils.readLittleEndianInt(buffer, 4);
                        DebugLog.log("YCAM type:" + type + ", len=" + payloadLength);
                        switch (type) {
                            case 2:
                                //codec description follows
                                headerState = 1;
                                // Rewound so that the description is stored from offset 0.
                                headerBuffer.rewind();
                                break;
                            case 1:
                                // codec has to be set by an earlier type 2 packet, because
                                // switching on a null enum throws. At the 2, 3, 4 and 5 bits per
                                // sample of G.726's 16, 24, 32 and 40 kbit/s modes, each size
                                // holds 2000 samples, e.g. 750 × 8 / 3 = 2000; other codecs get
                                // 2000 bytes.
                                if (payloadBuffer == null) {
                                    int bufferSize = 2000;
                                    switch (codec) {
                                        case G726_16BIT:
                                            bufferSize = 500;
                                            break;
                                        case G726_24BIT:
                                            bufferSize = 750;
                                            break;
                                        case G726_32BIT:
                                            bufferSize = 1000;
                                            break;
                                        case G726_40BIT:
                                            bufferSize = 1250;
                                            break;

                                    }
                                    payloadBuffer = ByteBuffer.allocate(bufferSize);
                                }

                                // headerBuffer keeps position 32 until the payload ends and state
                                // 2 rewinds it.
                                headerState = 2;
                                break;
                            default:
                                //unknown format - skip
                                skipRemaining = payloadLength;
                                // Skipped bytes also go through state 2, so payloadLength still
                                // counts them down and the header search resumes right after the
                                // packet.
                                headerState = 2;
                                break;
                        }
                    } else if (headerBuffer.remaining() == 0) {
                        //we didn't parse the header
                        DebugLog.log("YCAM: unable to locate header: " + ProtocolUtils.toHexString(headerBuffer.array()));
                        headerBuffer.rewind();
                    }
                    break;
                case 1:
                    //parse codec data
                    headerBuffer.put(chunk[index]);
                    payloadLength--;
                    if (payloadLength == 0) {
                        // Only the first 32 bytes of the description are examined. Any variant
                        // value other than 16, 24 or 40 selects the 32-bit codec, and a
                        // description whose byte 0 is not 1 leaves codec unchanged.
                        headerBuffer.position(0);
                        byte[] buffer = new byte[32];
                        headerBuffer.get(buffer);
                        if (buffer[0] == 1) {
                            //G726
                            //check the number of bits per sample
                            int bits = ProtocolUtils.readLittleEndianInt(buffer, 20);
                            if (bits == 16)
                                codec = ICameraProxy.SupportedCodec.G726_16BIT;
                            else if (bits == 24)
                                codec = ICameraProxy.SupportedCodec.G726_24BIT;
                            else if (bits == 40)
                                codec = ICameraProxy.SupportedCodec.G726_40BIT;
                            else
                                codec = ICameraProxy.SupportedCodec.G726_32BIT;
                        }
                        headerState = 0;
                        headerBuffer.rewind();
                    }
                    break;

                case 2: //data
                    if (skipRemaining > 0) { //skip data
                        skipRemaining--;
                    } else
                        payloadBuffer.put(chunk[index]);

                    payloadLength--;

                    // The null check covers unknown-type packets that arrive before any audio
                    // packet has allocated payloadBuffer.
                    if (payloadBuffer != null && payloadBuffer.remaining() == 0) {
                        //process data
                        decodeChunk(codec, payloadBuffer);
                        payloadBuffer.rewind();
                    }

                    // A partly filled payloadBuffer is kept across packets, so decoded blocks are
                    // not aligned with packets.
                    if (payloadLength == 0) {
                        headerState = 0;
                        headerBuffer.rewind();
                    }
                    break;
            }
            index++;
        }
    }

    @Override
    protected void startStream() {
        new Thread() {
            public void run() {
                try {
                    String url = proxy.getAudioUrl();
                    HttpResponse response = proxy.getClient().execute(url, null, null);
                    InputStream is = response.getEntity().getContent();
                    byte[] buffer = new byte[4096];
                    while (!stopped) {
                        int len = 0;
                        try {
                            len = is.read(buffer);
                            // End of stream, or a read or parse error, ends the loop and closes
                            // the response stream.
                            if (len == -1) break;
                            parseChunk(buffer, len);

                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            break;
                        }
                    }
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                } catch (final Exception e) {
                    DebugLog.error(e.getMessage(), e);
                }
            }
        }.start();
    }
}
