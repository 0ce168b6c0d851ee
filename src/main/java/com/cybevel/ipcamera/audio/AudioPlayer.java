/*
 * Plays 16-bit mono PCM from a camera audio stream through an AudioTrack that starts playing in
 * the constructor. play(proxy) reuses the current source or builds one from the proxy, starts it,
 * and spawns a reader thread that writes each returned sample array to the track. stop sets a flag
 * that ends the reader loop and makes later play calls return at once, then releases the track and
 * stops the source.
 */
package com.cybevel.ipcamera.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.AudioStream;
import com.cybevel.ipcamera.stream.AudioStreamFactory;

public class AudioPlayer {

    private AudioTrack track;

    private int bufferSize;

    private boolean stopped;

    AudioStream source;

    ICameraProxy proxy;

    public AudioPlayer(int sampleRate) {
        // The track buffer is eight times the platform minimum, e.g. a 1,024-byte minimum gives
        // 8,192 bytes.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        // A playback start failure is only printed, so construction still succeeds.
        try {
            track.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startReading(final AudioStream stream) {
        source = stream;
        new Thread() {

            @Override
            public void run() {
                try {
                    // The flag is checked only between reads, so a blocked read delays the
                    // thread's exit until it returns.
                    while (!stopped) {
                        writeSamples(stream.read());
                    }
                    stream.stop();
                } catch (Exception e) {
                    DebugLog.error(e.getMessage(), e);
                    // On a read failure, play restarts the same source with a new reader thread,
                    // which this one leaves running; it does nothing once stop has run.
                    play(proxy);
                }
            }
        }.start();
    }

    public AudioStream getSource() {
        return source;
    }

    public void play(ICameraProxy proxy) {
        if (proxy == null || stopped) {
            return;
        }
        // Kept so the reader thread's failure path can call play again with the same proxy.
        this.proxy = proxy;
        // A source given through setSource or an earlier play is reused rather than recreated.
        if (source == null) {
            source = AudioStreamFactory.create(proxy);
        }
        source.start();
        startReading(source);
    }

    public void setSource(AudioStream source) {
        this.source = source;
    }

    public void writeSamples(short[] samples) {
        // The whole array is written; in MODE_STREAM this blocks until the samples fit in the
        // track buffer.
        track.write(samples, 0, samples.length);
    }

    public void stop() {
        // The flag is set before the track is released, so the reader loop and play both see it.
        stopped = true;
        track.pause();
        track.flush();
        track.stop();
        track.release();

        if (source != null) {
            source.stop();
        }
    }
}
