/*
 * Fetches a camera's audio over HTTP on a background thread and splits the byte stream into
 * sections, each made of a 12-byte length header, a format header and audio data. parseChunk runs
 * a three-state parser over every read and gathers data bytes into pcmBuffer. Each time that
 * buffer fills it calls flushChunk, which decodes the block by its format code, filters it and
 * publishes it in latestSamples. read waits on lock until flushChunk, a reader failure or stop
 * wakes it. latestSamples and samplesReady carry blocks from the reader thread to the caller of
 * read.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * stream decoder for ACAS cameras
 */
public class AcasAudioStream implements AudioStream {

    /**
     * When non-null, each started stream writes the raw undecoded bytes of every full block to
     * this file.
     */
    public static File debugFile = null;
    /**
     * Collects the undecoded bytes of one block. It is allocated on the first data section, sized
     * from audioFormat, and reused after that.
     */
    ByteBuffer pcmBuffer;
    OutputStream dumpStream;
    ICameraProxy proxy;
    /**
     * Guards the handoff of latestSamples from the reader thread to read, and is the monitor that
     * read waits on.
     */
    private Object lock = new Object();
    private boolean samplesReady = false;
    private boolean stopped = false;
    private InputStream responseStream;
    /**
     * Most recent decoded block, or null after the reader thread fails, which makes read throw.
     */
    private short[] latestSamples;
    /**
     * Holds 2000 samples. For every format except ADPCM, read hands out a copy of it.
     */
    short[] decodeBuffer = new short[G726Codec.VOICE_FRAME_SIZE];

    /**
     * Collects header bytes; it is cleared after each length header and each format header, so
     * both are indexed from zero.
     */
    ByteBuffer headerBuffer = ByteBuffer.allocate(150);
    ParseState parseState = ParseState.ProcessingHeaderLength;
    /**
     * Bytes left in the current data section, counted down as data is consumed; -1 until the first
     * length header is parsed.
     */
    int dataLength = -1;
    /**
     * Format code taken from the format header, -1 until then: 0 ADPCM, 1 mu-law, 2 A-law, 32 and
     * 256 big-endian 16-bit, any other value little-endian 16-bit.
     */
    short audioFormat = -1;
    int skipCount = 0;
    /**
     * Taken from the length header and counted down for each format-header byte; the format header
     * ends when it reaches 12.
     */
    int pendingCount = 0;
    /**
     * Applied in place to every decoded block before it is published.
     */
    IirFilter filter = new IirFilter();

    public AcasAudioStream(ICameraProxy camera) {
        proxy = camera;
    }

    /**
     * Reads the first two bytes of array as a little-endian short.
     */
    static short readShortLE(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Reads the first four bytes of array as a little-endian int.
     */
    static int readIntLE(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Each pass handles one byte, or in the data state a whole run of bytes; the shared index++ at
     * the bottom steps past it, which is why the data branch adds readLength - 1.
     */
    private void parseChunk(byte[] chunk, int chunkLength) {
        int index = 0;

        while (index < chunkLength) {
            switch (parseState) {
                case ProcessingHeaderLength:
                    headerBuffer.put(chunk[index]);
                    // After 12 bytes the position moves back to 4: bytes 0 to 3 are ignored, bytes
                    // 4 to 7 give pendingCount and bytes 8 to 11 give dataLength.
                    if (headerBuffer.position() == 12) {
                        headerBuffer.position(headerBuffer.position() - 8);
                        byte[] tempBuf = new byte[4];
                        headerBuffer.get(tempBuf, 0, 4);
                        pendingCount = readIntLE(tempBuf);
                        tempBuf = new byte[4];
                        headerBuffer.get(tempBuf, 0, 4);
                        dataLength = readIntLE(tempBuf);
                        // A header with a non-positive count is dropped whole and the next 12
                        // bytes are tried as a new header; the buffer is cleared either way.
                        if (pendingCount > 0 && dataLength > 0)
                            parseState = ParseState.ProcessingHeaderFormat;
                        else if (headerBuffer.remaining() == 0) { //we didn't parse the header
                            DebugLog.log("ACAS Failed to parse header/data length: " + new String(headerBuffer.array()));
                        }
                        headerBuffer.clear();
                    }
                    break;
                case ProcessingHeaderFormat:
                    headerBuffer.put(chunk[index]);
                    pendingCount--;
                    // The format is the little-endian short at bytes 16 and 17 of the format
                    // header, read when the 18th byte arrives; a shorter format header leaves
                    // audioFormat unchanged.
                    if (headerBuffer.position() == 18) {
                        //read the format
                        headerBuffer.position(headerBuffer.position() - 2);
                        byte[] tempBuf = new byte[2];
                        headerBuffer.get(tempBuf, 0, 2);
                        audioFormat = readShortLE(tempBuf);
                    }
                    // The format header is pendingCount - 12 bytes long; e.g. pendingCount 30
                    // consumes 18 bytes, and the format is read on the last of them.
                    if (pendingCount == 12) {
                        pendingCount = 0;
                        parseState = ParseState.ProcessingData;
                        headerBuffer.clear();
                    }
                    break;
                case ProcessingData:
                    // The block buffer is sized only once, from the first section's format and
                    // length; later sections keep that size even if their format differs.
                    if (dataLength != -1 && pcmBuffer == null) {
                        int bufferSize = 2000;

                        switch (audioFormat) {
                            case 0:
                                //adpcm audio
                                //the decoded samples of a block have to fit into decodeBuffer
                                bufferSize = Math.min(dataLength, decodeBuffer.length * 2);
                                // The ADPCM decoder is set up for the MS variant here, before the
                                // first ADPCM block is flushed.
                                G726Codec.getCodec().initAdpcm(G726Codec.AdpcmCodecId.CODEC_ID_ADPCM_MS, 0, 0);
                                break;
                            case 1:
                            case 2:
                                // G.711 takes one byte per sample, so 2000 bytes give 2000
                                // samples.
                                bufferSize = 2000;
                                break;
                            default:
                                // 16-bit formats take two bytes per sample, so 4000 bytes give
                                // 2000 samples.
                                bufferSize = 4000;
                        }
                        pcmBuffer = ByteBuffer.allocate(bufferSize);
                    }

                    if (skipCount > 0) {
                        //skip subchunk header
                        skipCount--;
                        dataLength--;
                    } else {
                        // The copy is capped by the bytes left in this read, in the section and in
                        // pcmBuffer. E.g. at index 100 of a 4096-byte read, with dataLength 3000
                        // and 2000 free bytes, it copies 2000 and leaves index at 2099 before the
                        // increment.
                        int readLength = Math.min(chunkLength - index, dataLength);
                        readLength = Math.min(readLength, pcmBuffer.remaining());
                        pcmBuffer.put(chunk, index, readLength);
                        dataLength -= readLength;
                        index += readLength - 1;

                    }

                    // A full buffer is decoded at once and rewind refills it from the start. A
                    // partly filled buffer is not flushed when a section ends; it keeps filling
                    // from the next section.
                    if (pcmBuffer.remaining() == 0) {
                        //unpack sub-chunk
                        flushChunk();
                        pcmBuffer.rewind();
                    }

                    // Once the section is used up, the next byte starts a new 12-byte length
                    // header.
                    if (dataLength == 0) {
                        parseState = ParseState.ProcessingHeaderLength;
                    }

                    break;
            }

            index++;
        }
    }

    /**
     * Parser state is reset before the thread starts, so a fresh response is parsed from its first
     * header.
     */
    private void startReading() {
        parseState = ParseState.ProcessingHeaderLength;
        pendingCount = 0;
        skipCount = 0;
        new Thread() {
            public void run() {
                try {
                    String url = proxy.getAudioUrl();
                    HttpResponse response = proxy.getClient().execute(url, null, null);
                    Header type = response.getEntity().getContentType();
                    DebugLog.log("ACAS content type: " + type.getValue());
                    // Kept in a field so that stop can close it.
                    responseStream = response.getEntity().getContent();
                    if (debugFile != null) dumpStream = new FileOutputStream(debugFile);
                    byte[] buffer = new byte[4096];
                    while (!stopped) {
                        int len;
                        try {
                            len = responseStream.read(buffer);
                            // End of stream is turned into an exception so that it takes the same
                            // path as a read failure.
                            if (len == -1) throw new EOFException();
                            parseChunk(buffer, len);

                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            // A null latestSamples together with notifyAll wakes any waiting read,
                            // which then throws IOException.
                            synchronized (lock) {
                                latestSamples = null;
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
                        latestSamples = null;
                        lock.notifyAll();
                    }
                }
            }
        }.start();
    }


    /**
     * Called only when pcmBuffer is full, so its whole backing array is one block.
     */
    private void flushChunk() {
        byte[] pcm = pcmBuffer.array();
        short[] samples = null;

        DebugLog.log("ACAS format " + audioFormat);
        DebugLog.log("ACAS decode " + pcm.length);
        if (dumpStream != null) try {
            dumpStream.write(pcm);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        switch (audioFormat) {
            case 1:
                G726Codec.getCodec().decode711(pcm, decodeBuffer, G726Codec.TYPE_G711_ULAW);
                break;
            case 2:
                G726Codec.getCodec().decode711(pcm, decodeBuffer, G726Codec.TYPE_G711_ALAW);
                break;
            case 0:
                //adpcm
                int decoded = G726Codec.getCodec().decodeAdpcm(pcm, decodeBuffer);
                // The decoder's returned count is halved before it is used as the number of
                // samples to copy. The result goes into a new array, so it can be published
                // without a further copy.
                decoded /= 2;
                samples = new short[decoded];
                System.arraycopy(decodeBuffer, 0, samples, 0, decoded);
                DebugLog.log("ACAS decode result LEN " + samples.length);

                filter.filter(samples);

                DebugLog.log("ACAS decoded samples: " + samples.length);

                // notify wakes one waiting read.
                synchronized (lock) {
                    latestSamples = samples;
                    samplesReady = true;
                    lock.notify();
                }

                return;
            case 32:
            case 256:
                //16-bit BE samples
                ByteBuffer.wrap(pcm).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(decodeBuffer);
                break;
            default:
                //16-bit LE samples
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decodeBuffer);
                break;
        }

        // decodeBuffer is reused by every flush, so a clone is published; an array already
        // returned by read is not overwritten by later blocks.
        filter.filter(decodeBuffer);

        DebugLog.log("ACAS decoded samples: " + decodeBuffer.length);

        synchronized (lock) {
            latestSamples = decodeBuffer.clone();
            samplesReady = true;
            lock.notify();
        }
    }

    @Override
    public void start() {
        startReading();
    }

    @Override
    public short[] read() throws IOException {
        // The loop normally makes one pass: it waits only if no block is marked ready, and an
        // interrupted wait retries.
        boolean shouldNotWait = false;
        try {
            while (!stopped && !shouldNotWait) {
                shouldNotWait = samplesReady;
                if (!shouldNotWait) {
                    try {
                        synchronized (lock) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                //a single wakeup ends the wait, the result is checked below
                shouldNotWait = true;
            }

            // A wakeup from stop leaves the last block in place, so the same array can be returned
            // again. Only null, after a reader failure or before any block, throws.
            if (latestSamples != null) {
                return latestSamples;
            }

            throw new IOException("Audio chunk not ready");
        } finally {
            // Clearing samplesReady on every exit makes the next call wait for a later block.
            samplesReady = false;
        }
    }

    @Override
    public void stop() {
        // stopped ends both the read loop and the reader thread's loop; the notify wakes a blocked
        // read.
        stopped = true;
        synchronized (lock) {
            lock.notify();
        }
        // Close failures are ignored, including a null responseStream when the connection never
        // opened.
        try {
            responseStream.close();
        } catch (Exception e) {
        }
    }

    @Override
    public AudioCallback asDataSource() {
        return (AudioCallback) this;
    }

    enum ParseState {
        ProcessingHeaderLength, ProcessingHeaderFormat, ProcessingData
    }
}
