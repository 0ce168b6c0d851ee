/*
 * Receives an H.264 stream over HTTP and splits it into NAL units at the inherited startCode.
 * connect reads the response on a background thread and passes every read to processData.
 * processData first hunts for a start code in headerBuffer, then collects each unit, with its
 * leading start code, in nalBuffer. decodeNalBuffer writes the unit to the output, feeds it to the
 * decoder and renders a frame when one is ready.
 */
package com.cybevel.ipcamera.stream;

import com.dropcam.android.media.H264Decoder;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class H264Stream extends RtspVideoClient {

    /**
     * 0 while searching for the first start code, 1 once units are being collected.
     */
    int headerState = 0;
    /**
     * Scratch copy of the last four bytes appended, compared with startCode.
     */
    byte[] lastBytes = new byte[4];

    public H264Stream(ICameraProxy camera, StatusListener statusListener) {
        super(camera, statusListener);
        decoder = new H264Decoder(1, 0);
    }

    @Override
    protected void connect() {
        new Thread() {
            public void run() {
                try {
                    String url = camera.getH264StreamUrl();
                    HttpResponse response = camera.getClient().execute(url, null, null);
                    Header type = response.getEntity().getContentType();
                    DebugLog.log("ACVS content type: " + type.getValue());
                    InputStream is = response.getEntity().getContent();
                    byte[] buffer = new byte[32768];
                    while (!stopped) {
                        int len;
                        try {
                            len = is.read(buffer);
                            // End of stream or a read error ends the loop; the stream and the
                            // inherited outputStream are then closed.
                            if (len == -1) break;
                            processData(buffer, len);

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
                    if (outputStream != null) outputStream.close();
                } catch (final Exception e) {
                    DebugLog.error(e.getMessage(), e);
                }
            }
        }.start();
    }

    @Override
    protected void processData(byte[] rtp, int length) {

        int index = 0;
        while (index < length) {
            switch (headerState) {
                case 0:
                    //parse header
                    headerBuffer.put(rtp[index]);
                    // After each byte, the last four bytes are copied out and the position is
                    // restored, so matching slides one byte at a time, across read boundaries too.
                    if (headerBuffer.position() >= 4) {
                        int size = headerBuffer.position();
                        headerBuffer.position(headerBuffer.position() - 4);
                        headerBuffer.get(lastBytes);
                        headerBuffer.position(size); // restore to old value
                        if (Arrays.equals(lastBytes, startCode)) {
                            DebugLog.log("EASYN+ header:" + ProtocolUtils.toHexString(lastBytes));
                            // nalBuffer starts with the found start code, so each unit given to
                            // the decoder includes its own start code.
                            headerState = 1;
                            headerBuffer.rewind();
                            nalBuffer.rewind();
                            nalBuffer.put(lastBytes);
                        } else if (headerBuffer.remaining() == 0) {
                            //we didn't parse the header
                            DebugLog.log("ACVS: unable to locate header: " + ProtocolUtils.toHexString(headerBuffer.array()));
                            // Without a match, the full buffer is discarded and the search starts
                            // over from empty.
                            headerBuffer.rewind();
                        }
                    }
                    break;
                // A unit is decoded only when the next start code arrives, so the last unit before
                // the stream ends stays in nalBuffer.
                case 1: //data
                    nalBuffer.put(rtp[index]);
                    if (nalBuffer.position() >= 4) {
                        int size = nalBuffer.position();
                        nalBuffer.position(size - 4);
                        nalBuffer.get(lastBytes);
                        // A start code closes the previous unit: the position moves back before it
                        // so the unit ends just ahead of it, and after decoding the code becomes
                        // the start of the emptied buffer. Without a match, the relative get has
                        // already returned the position to size.
                        if (Arrays.equals(lastBytes, startCode)) {
                            nalBuffer.position(size - 4);
                            decodeNalBuffer();
                            nalBuffer.put(lastBytes);
                        }
                    }
                    break;
            }

            index++;
        }

    }

    /**
     * The buffer position is the unit length, and the wall-clock time is the timestamp; the
     * closing rewind empties the buffer, which processData relies on before it writes the next
     * start code.
     */
    void decodeNalBuffer() {
        int length = nalBuffer.position();
        writeToOutput(nalBuffer, length);
        decoder.consumeNalUnitsFromDirectBuffer(nalBuffer, length, System.currentTimeMillis());
        if (decoder.isFrameReady())
            decodeFrame();
        nalBuffer.rewind();
    }

}
