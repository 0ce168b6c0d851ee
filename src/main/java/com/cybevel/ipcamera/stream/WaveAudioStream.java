/*
 * Plays a WAV response over HTTP by skipping its 44-byte header and cutting the remaining PCM
 * bytes into 4000-byte blocks for the inherited decodeChunk. startStream reads the response on a
 * background thread and passes each read to parseChunk. Once the header is gone, parseChunk copies
 * runs of bytes rather than single bytes.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;

/**
 * Simple WAV stream with 44-bytes header and PCM data
 */
public class WaveAudioStream extends AbstractAudioStream {

    /**
     * Counted down only once per object, so a restarted stream does not skip a second header.
     */
    int headerRemaining = 44;
    ByteBuffer outBuffer = ByteBuffer.allocate(4000);

    public WaveAudioStream(ICameraProxy camera) {
        super(camera);
    }

    /**
     * Header bytes are dropped one per pass; after that each pass copies a run of bytes.
     */
    protected void parseChunk(byte[] chunk, int chunkLength) {
        int index = 0;

        while (index < chunkLength) {
            if (headerRemaining > 0) //skip header
                headerRemaining--;
            else {
                // If the rest of the read fits without filling the buffer, it is all copied and
                // the read is done. Otherwise exactly the free space is copied, the full block is
                // decoded and the loop continues. E.g. with 1000 free bytes and 4052 left, 1000
                // are copied and the other 3052 go into the emptied buffer. An exact fit takes the
                // second branch, so that block is decoded at once.
                if (outBuffer.remaining() > chunkLength - index) {
                    outBuffer.put(chunk, index, chunkLength - index);
                    break;
                } else {
                    int copied = outBuffer.remaining();
                    outBuffer.put(chunk, index, outBuffer.remaining());
                    index += copied - 1;
                }
            }

            if (outBuffer != null && outBuffer.remaining() == 0) {
                //process data
                decodeChunk(ICameraProxy.SupportedCodec.PCM, outBuffer);
                outBuffer.rewind();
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
