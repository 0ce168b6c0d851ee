/*
 * Shared base for camera audio streams. Subclasses read a device-specific byte stream on their own
 * thread and pass each complete frame to decodeChunk, which turns it into 16-bit PCM, filters it
 * and hands it to read through a single slot guarded by lock. read blocks until a chunk is flagged
 * ready or stop is called, and a chunk not read before the next one arrives is replaced.
 * encodeChunk works the other way for outgoing talk audio, and sendCommand fires one-off HTTP
 * requests at the camera.
 */
package com.cybevel.ipcamera.stream;

import android.util.Log;

import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.audio.AlawEncoder;
import com.cybevel.ipcamera.audio.G711Encoder;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Base class for audio streams
 * <p>
 * An audio stream provides a source of PCM audio for playback.
 */
public abstract class AbstractAudioStream implements AudioStream {

    /**
     * Last decoded frame handed to read; decodeChunk sets it only under lock and always to a fresh
     * copy, so later decoding into samples cannot change a chunk a reader already holds.
     */
    protected short[] pcmChunk;
    protected boolean stopped = false;
    /**
     * Set by the producer under lock and cleared by read in its finally block, so each chunk is
     * reported as new at most once.
     */
    protected boolean chunkReady = false;
    protected Object lock = new Object();
    protected ICameraProxy proxy;
    protected CameraConfig config;
    /**
     * Scratch buffer reused for every decode; its length fixes how many samples one frame yields.
     */
    short[] samples = new short[G726Codec.VOICE_FRAME_SIZE];

    IirFilter outputSink = new IirFilter();

    /**
     * When set, EasynAudioStream writes each raw received frame to this file.
     */
    public static File dumpFile;

    public AbstractAudioStream(ICameraProxy proxy) {
        this.proxy = proxy;
        this.config = proxy.getConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        startStream();
    }

    /**
     * background task to read the audio stream
     */
    protected abstract void startStream();


    /**
     * Decode audio chunk into 16-bit PCM
     */
    protected void decodeChunk(ICameraProxy.SupportedCodec codec, ByteBuffer frameBuffer) {

        // array() exposes the whole backing array, so the codecs see the buffer from index 0 to
        // its capacity regardless of its position.
        byte[] buffer = frameBuffer.array();

        switch (codec) {

            case G711_ULAW:
                G726Codec.getCodec().decode711(buffer, samples, G726Codec.TYPE_G711_ULAW);
                break;

            case G711_ALAW:
                G726Codec.getCodec().decode711(buffer, samples, G726Codec.TYPE_G711_ALAW);
                break;

            case G726_16BIT:
                G726Codec.getCodec().decode2(buffer, samples, G726Codec.SAMPLE_RATE_16BIT);
                break;

            case G726_24BIT:
                G726Codec.getCodec().decode2(buffer, samples, G726Codec.SAMPLE_RATE_24BIT);
                break;
            case G726_32BIT:
                G726Codec.getCodec().decode2(buffer, samples, G726Codec.SAMPLE_RATE_32BIT);
                break;
            case G726_40BIT:
                G726Codec.getCodec().decode(buffer, samples, G726Codec.SAMPLE_RATE_40BIT);
                break;

            case ADPCM:
                G726Codec.getCodec().decodeAdpcm(buffer, samples);
                break;

            // Raw PCM arrives little-endian, and get fills the whole samples array, so the frame
            // must hold at least twice VOICE_FRAME_SIZE bytes or the call throws
            // BufferUnderflowException.
            case PCM:
                ByteBuffer wrapper = ByteBuffer.wrap(buffer);
                ShortBuffer sb = wrapper.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                sb.get(samples);
                break;
        }

        // Filtering happens before publishing, so the copy below carries the filtered samples.
        outputSink.filter(samples);

        synchronized (lock) {
            // Cloning lets the next decode reuse samples while a reader still holds this chunk;
            // notify wakes one thread blocked in read.
            pcmChunk = samples.clone();
            chunkReady = true;
            lock.notify();
        }
    }

    /**
     * send simple command to camera over http
     *
     * @param url
     */
    public void sendCommand(String url) {
        try {
            final String command = url;
            // The request runs asynchronously and only a successful response is logged, together
            // with its command; an exception thrown while starting the request is printed and
            // swallowed.
            proxy.getClient().requestAsync(null, url, null, null, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.d("", response + " | " + command);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes a 16-bit PCM chunk with the given codec
     */
    protected byte[] encodeChunk(ICameraProxy.SupportedCodec codec, byte[] chunk) {

        // The input is 16-bit PCM bytes; any codec other than the three below leaves buffer null,
        // and the caller receives null.
        byte[] buffer = null;
        switch (codec) {
            case G711_ULAW:
                // u-law packs one byte per 16-bit sample, so the output is half the input, e.g.
                // 640 bytes in give 320 bytes out.
                buffer = new byte[chunk.length / 2];
                G711Encoder.encodeUlawBuffer(chunk, buffer);
                break;
            case G711_ALAW:
                buffer = AlawEncoder.encodeAlaw(chunk, 0, chunk.length);
                break;
            case ADPCM:
                // The output is an eighth of the input length, e.g. 640 bytes of PCM give 80
                // bytes.
                buffer = new byte[chunk.length / 4 / 2];
                G726Codec.getCodec().encodeAdpcm2(chunk, buffer);
                break;

            default:

        }
        return buffer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public short[] read() throws IOException {
        // Waits while no chunk is ready and the stream is not stopped; an interrupt only re-checks
        // the loop, and both flags are tested again inside lock so a notify sent between the outer
        // check and wait is not missed.
        boolean waiting = true;
        try {
            while (!stopped && waiting) {
                if (!chunkReady) {
                    try {
                        synchronized (lock) {
                            if (!chunkReady && !stopped) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                waiting = false;
            }
            // pcmChunk stays null until the first decode, so a read released by stop before any
            // audio has arrived throws.
            if (pcmChunk == null) {
                throw new IOException("Audio chunk not ready");
            }
            return pcmChunk;
        } finally {
            // Clearing the flag here, even when throwing, makes the next read wait for a newer
            // chunk.
            chunkReady = false;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // stopped is set before the notify so a woken reader leaves its loop instead of waiting
        // again.
        stopped = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public AudioCallback asDataSource() {
        // For these talk stream types the subclass itself must implement AudioCallback or the cast
        // throws ClassCastException; other types get null, meaning no talk source.
        switch (proxy.getTalkStreamType()) {
            case ACAS:
            case Foscam:
            case Canon:
                return (AudioCallback) this;
        }

        return null;
    }
}
