/*
 * Captures mono 16-bit microphone audio and hands raw byte buffers to an AudioStream's callback.
 * The no-argument constructor opens at 44100 Hz and starts recording at once. The stream
 * constructor instead probes candidate rates and reports the chosen rate to the callback.
 * startStreaming runs a thread that starts recording, calls onStart, passes each read buffer to
 * onAudioData until stopRecording sets the flag, then calls onStop. stopRecording releases the
 * recorder and clears the field.
 */
package com.cybevel.ipcamera.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.stream.AudioCallback;
import com.cybevel.ipcamera.stream.AudioStream;

public class AudioRecorder {

    /**
     * Tried in this order by openRecorder, so the lowest rate the device initializes is the one
     * used.
     */
    private static int[] candidateRates = {
        8000, 11025, 22050, 44100
    };

    private AudioRecord recorder;

    private int bufferSize;

    boolean stopped = false;

    private AudioStream source;

    public AudioRecorder() {
        // Sized like openRecorder's buffers, but this path accepts the recorder without checking
        // its state.
        int size = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        bufferSize = size;
        recorder.startRecording();

    }

    /**
     * The recorder is null when no candidate rate works; the callback hears the chosen rate
     * through setSampleRate only when one was opened.
     */
    public AudioRecorder(AudioStream stream) {
        source = stream;
        recorder = openRecorder();

        if (recorder != null) {
            AudioCallback dSource = stream.asDataSource();
            if (dSource != null) {
                dSource.setSampleRate(recorder.getSampleRate());
            }
        }
        stopped = false;
    }

    /**
     * Only the rate loop varies; the encoding and channel loops each hold a single value. Returns
     * the first recorder whose state is STATE_INITIALIZED and stores its buffer size, or null when
     * every rate fails.
     */
    public AudioRecord openRecorder() {
        for (int wrate : candidateRates) {
            for (short wbits : new short[]{
                AudioFormat.ENCODING_PCM_16BIT
            }) {
                for (short wchan : new short[]{
                    AudioFormat.CHANNEL_IN_MONO
                }) {
                    try {
                        DebugLog.debug("Attempting rate " + wrate + "Hz, bits: " + wbits + ", channel: " + wchan);

                        int size = AudioRecord.getMinBufferSize(wrate, wchan, wbits) * 8;

                        if (size == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }

                        AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, wrate, wchan, wbits, size);

                        // An AudioRecord can be constructed yet fail to initialize, so its state
                        // decides acceptance.
                        if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                            bufferSize = size;

                            return r;
                        }
                    } catch (Exception e) {
                        // An exception for one rate is logged and the next rate is tried.
                        DebugLog.error(wrate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    public AudioStream getSource() {
        return source;
    }

    /**
     * Work happens on a new thread, so this returns immediately; a source without a data source
     * leaves the thread doing nothing.
     */
    public void startStreaming() {

        new Thread() {

            @Override
            public void run() {
                try {
                    if (source.asDataSource() != null) {
                        try {
                            // If startRecording or onStart throws, the thread ends before any read
                            // and onStop is never called.
                            recorder.startRecording();
                            DebugLog.debug("before startTalk");
                            DebugLog.debug("buffer size" + bufferSize);
                            source.asDataSource().onStart();
                            DebugLog.debug("after startTalk");
                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            return;
                        }

                        // One array is reused for every read, so its contents change after each
                        // onAudioData call returns.
                        byte[] sendBuf = new byte[bufferSize];
                        // stopRecording may release and drop the field while this loop reads.
                        AudioRecord input = recorder;
                        // onStop runs once, after the loop sees the flag between reads.
                        while (!stopped) {
                            input.read(sendBuf, 0, sendBuf.length);
                            source.asDataSource().onAudioData(sendBuf);
                        }
                        source.asDataSource().onStop();
                        DebugLog.debug("stopTalk called.");
                    }

                } catch (Exception ex) {
                    DebugLog.error(ex.getMessage(), ex);
                }
            }
        }.start();
    }

    /**
     * Setting the flag first lets the streaming loop end on its next check.
     */
    public void stopRecording() {
        stopped = true;
        // Nothing to release when no rate initialized or after an earlier call.
        if (recorder == null) {
            return;
        }
        // stop is skipped unless the recorder is actively recording; release still runs either
        // way.
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        recorder.release();
        // Clearing the field makes a second stopRecording call return early.
        recorder = null;
    }
}
