/*
 * Streams camera audio over HTTP in which every 512-byte block of ADPCM data is preceded by 32
 * bytes that are dropped. startStream opens the response on a background thread, resets the block
 * counters and sets up the IMA WS ADPCM decoder. parseChunk strips the 32-byte prefixes and
 * gathers the rest into a 1000-byte buffer, which goes to the inherited decodeChunk each time it
 * fills. On end of stream or any error, the thread clears pcmChunk and wakes waiters on the
 * inherited lock.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * streams data from cgi-type cameras
 */
public class AudioCgiStream extends AbstractAudioStream {

    ICameraProxy.SupportedCodec codec = ICameraProxy.SupportedCodec.ADPCM;
    ByteBuffer buffer;
    OutputStream dumpStream;
    int skipCount = 0; //bytes to skip before each 512-byte block
    int chunkRemaining = 0; //bytes left in the current block
    int chunkLimit = 0;
    private InputStream responseStream;

    public AudioCgiStream(ICameraProxy camera) {
        super(camera);
    }

    /**
     * Handles one byte per pass. Decoded buffers do not line up with blocks: 1000 bytes span parts
     * of two or three 512-byte blocks.
     */
    private void parseChunk(byte[] chunk, int chunkLength) {
        int index = 0;
        while (index < chunkLength) {
            if (skipCount > 0) skipCount--;
            else {
                chunkRemaining--;
                buffer.put(chunk[index]);
            }

            // rewind keeps the limit at capacity, so the next 1000 bytes refill the buffer.
            if (buffer.remaining() == 0) {
                //process data
                decodeChunk(codec, buffer);
                buffer.rewind();
            }
            // After the 512th kept byte, the next 32 bytes are skipped and a new block starts.
            if (chunkRemaining == 0) {
                skipCount = 32;
                chunkRemaining = 512;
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
                    Header type = response.getEntity().getContentType();
                    DebugLog.log("content type: " + type.getValue());
                    responseStream = response.getEntity().getContent();
                    // Allocated before parseChunk runs, because parseChunk writes into it without
                    // a null check.
                    buffer = ByteBuffer.allocate(1000);
                    skipCount = 32;
                    chunkRemaining = 512;
                    G726Codec.getCodec().initAdpcm(G726Codec.AdpcmCodecId.CODEC_ID_ADPCM_IMA_WS, 0, 0);
                    if (dumpFile != null) dumpStream = new FileOutputStream(dumpFile);
                    // This local array shadows the buffer field; parseChunk fills the field, not
                    // this array.
                    byte[] buffer = new byte[4096];
                    while (!stopped) {
                        int len;
                        try {
                            len = responseStream.read(buffer);
                            // End of stream takes the failure path, so waiting readers are woken
                            // with a null pcmChunk.
                            if (len == -1) throw new EOFException();
                            parseChunk(buffer, len);

                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            synchronized (lock) {
                                pcmChunk = null;
                                lock.notifyAll();
                            }
                            break;
                        }
                    }
                    if (responseStream != null)
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (dumpStream != null) dumpStream.close();
                } catch (final Exception e) {
                    DebugLog.error(e.getMessage(), e);
                    synchronized (lock) {
                        pcmChunk = null;
                        lock.notifyAll();
                    }
                }
            }
        }.start();
    }
}
