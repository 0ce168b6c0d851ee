/*
 * Sends microphone audio to the camera over the RTSP connection managed by RtspAudioClient.
 * onStart starts the reader thread, a thread that waits for PLAY state and then sends a
 * "cmd=startspeak" SET_PARAMETER, and a sender thread that waits for talking. While parseState is
 * 2, feedData reads the camera's replies itself and sets talking from the startspeak result.
 * Queued PCM chunks are resampled to 8000 Hz if needed, encoded, and written as 320-byte packets,
 * each preceded by frameHeader. sendLock keeps stopspeak and packet writes from interleaving on
 * the socket. onStop sends stopspeak and then lets both threads end.
 */
package com.cybevel.ipcamera.stream;

import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.AudioEncoder;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.util.LinkedList;

public class RtspTalkSender extends RtspAudioClient implements AudioCallback {

    /**
     * Created in onStart, so onAudioData must not be called before onStart.
     */
    LinkedList<byte[]> audioQueue;
    /**
     * Set only from the camera's reply to startspeak. The sender writes audio only while it is
     * true.
     */
    boolean talking = false;
    protected Object sendLock = new Object();
    int sampleRate;
    /**
     * Encoded bytes too few for a 320-byte packet, kept for the next chunk.
     */
    byte[] leftoverUlaw;
    // Interleaved channel header followed by an empty RTP header
    byte[] frameHeader = new byte[]{0x24,0,1,0x4c,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * -1 while reading a reply header; a positive value is the body size still being collected.
     */
    int bodyLength;

    public RtspTalkSender(ICameraProxy proxy) {
        super(proxy);
    }

    /**
     * Finds "Content-Length: " with this exact case and a single space, and parses the text up to
     * the next CRLF. For example, "Content-Length: 16\r\n" gives 16. It returns -1 when the header
     * is missing, has no CRLF after it, or is not a number.
     */
    private int parseContentLength(String string) {
        String lenKey = "Content-Length: ";
        int length = -1;
        int i = string.indexOf(lenKey);
        if (i >= 0) {
            int start = i + lenKey.length();
            int end = string.indexOf("\r\n", start);
            if (end > start) {
                String intString = string.substring(start, end);
                try {
                    length = Integer.parseInt(intString);
                } catch (NumberFormatException e) {
                    length = -1;
                }
            }
        }
        return length;
    }

    private void sendStartSpeak() {
        new Thread() {
            @Override
            public void run() {
                // Polls every 150 ms, because the parameter request only makes sense once the
                // session has reached PLAY.
                while (state != RtspVideoClient.RtspState.PLAY && !closed) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(closed) {
                    return;
                }
                String authorString;
                if (TextUtils.isEmpty(authorization)) {
                    // The declared length is the size of the body written next:
                    // "cmd=startspeak\r\n" is 16 characters. An Authorization line is added only
                    // when credentials are set.
                    authorString = "SET_PARAMETER RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nContent-Length: " + "cmd=startspeak\r\n".length() + "\r\nContent-Type: text/parameters\r\n\r\n";
                } else {
                    authorString = "SET_PARAMETER RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nContent-Length: " + "cmd=startspeak\r\n".length() + "\r\nContent-Type: text/parameters\r\nAuthorization: " + authorization + "\r\n\r\n";
                }
                try {
                    socket.getOutputStream().write(authorString.getBytes());
                    socket.getOutputStream().write("cmd=startspeak\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Sends nothing unless the camera accepted startspeak. The declared length is 15, the size of
     * "cmd=stopspeak\r\n".
     */
    private void sendStopSpeak() {
        if (talking) {
            String authorString;
            if (TextUtils.isEmpty(authorization)) {
                authorString = "SET_PARAMETER RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nContent-Length: " + "cmd=stopspeak\r\n".length() + "\r\nContent-Type: text/parameters\r\n\r\n";
            } else {
                authorString = "SET_PARAMETER RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nContent-Length: " + "cmd=stopspeak\r\n".length() + "\r\nContent-Type: text/parameters\r\nAuthorization: " + authorization + "\r\n\r\n";
            }
            // Holding sendLock keeps this request from being written in the middle of an audio
            // packet.
            synchronized (sendLock) {
                try {
                    socket.getOutputStream().write(authorString.getBytes());
                    socket.getOutputStream().write("cmd=stopspeak\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startSender() {
        new Thread() {
            @Override
            public void run() {
                // If the camera never confirms startspeak, this loop runs until close and the send
                // loop below is skipped.
                while (!talking && !closed) {
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                while (talking) {
                    if (audioQueue.size() > 0) {
                        synchronized (sendLock) {
                            try {
                                byte[] data = audioQueue.poll();
                                // A null entry in the queue ends the sender thread.
                                if (data == null) {
                                    break;
                                }
                                // The camera side is fed at 8000 Hz, so any other source rate is
                                // converted first.
                                if (sampleRate != 8000) {
                                    data = ProtocolUtils.resample(data, sampleRate, 8000);
                                }
                                byte[] ulaw = AudioEncoder.encode(data,0,data.length);
                                // Bytes left from the previous chunk are sent first, so packets
                                // stay contiguous across chunks.
                                if (leftoverUlaw != null) {
                                    ulaw = ProtocolUtils.concat(leftoverUlaw, ulaw);
                                    leftoverUlaw = null;
                                }
                                // Splits the data into 320-byte packets and keeps any short tail.
                                // For example, a 100-byte leftover plus 800 new bytes gives two
                                // packets (640 bytes) and a new 260-byte leftover.
                                for (int i = 0; i < ulaw.length; i += 320) {
                                    byte[] sample = new byte[320];
                                    int len = Math.min(320, ulaw.length - i);
                                    if (len < 320) {
                                        leftoverUlaw = new byte[len];
                                        System.arraycopy(ulaw, i, leftoverUlaw, 0, len);
                                        break;
                                    }
                                    System.arraycopy(ulaw, i, sample, 0, len);
                                    // Stops mid-chunk as soon as talking is cleared, and the
                                    // thread ends.
                                    if(!talking) {
                                        return;
                                    }
                                    try {
                                        socket.getOutputStream().write(frameHeader, 0, frameHeader.length);
                                        socket.getOutputStream().write(sample, 0, sample.length);
                                        socket.getOutputStream().flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch(Exception e) {
                                DebugLog.error(e.getMessage(), e);
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    @Override
    protected void feedData(byte[] data, int length) {
        // In parseState 2, replies are read here as header plus Content-Length body instead of by
        // the superclass.
        if (parseState == 2) {
            for (int i = 0; i < length; i++) {
                headerBuffer.put(data[i]);
                if (headerBuffer.position() > 4) {
                    int pos = headerBuffer.position();
                    headerBuffer.position(headerBuffer.position() - 4);
                    byte[] p = new byte[4];
                    headerBuffer.get(p);
                    headerBuffer.position(pos);

                    // A blank line with no body pending ends a reply header. The header is parsed
                    // for its body size and the buffer is rewound, so the body is collected from
                    // position 0.
                    if (p[0] == HEADER_END[0] && p[1] == HEADER_END[1] && p[2] == HEADER_END[2] && p[3] == HEADER_END[3] && bodyLength <= 0) {
                        int curPos = headerBuffer.position();
                        headerBuffer.position(0);
                        byte[] bytes = new byte[curPos];
                        headerBuffer.get(bytes, 0, bytes.length);
                        headerBuffer.rewind();
                        String responseString = new String(bytes);
                        bodyLength = parseContentLength(responseString);
                        DebugLog.debug("maygion talk: bodyLen=" + bodyLength);
                    } else {
                        // The body is complete when its byte count reaches the declared length.
                        // The check runs only once more than 4 bytes are buffered.
                        if (bodyLength > 0 && headerBuffer.position() == bodyLength) {
                            int curPos = headerBuffer.position();
                            headerBuffer.position(0);
                            byte[] bytes = new byte[curPos];
                            headerBuffer.get(bytes, 0, bytes.length);
                            headerBuffer.rewind();
                            String responseString = new String(bytes);
                            // Only a body with both "cmd=startspeak" and "error=0" turns talking
                            // on. Any other complete body, including a stopspeak reply, turns it
                            // off.
                            if (responseString.contains("cmd=startspeak") && responseString.contains("error=0")) {
                                talking = true;
                            } else {
                                talking = false;
                            }
                            bodyLength = -1;
                        }
                    }
                }
            }
        } else {
            // The buffer is rewound before each chunk is passed to the superclass.
            headerBuffer.rewind();
            super.feedData(data, length);
        }
    }

    @Override
    public void onAudioData(byte[] byteData) {
        synchronized (sendLock) {
            // Adding under sendLock keeps additions from overlapping the sender's poll, which also
            // holds the lock.
            audioQueue.add(byteData);
        }
    }

    @Override
    public void onStart() {
        // closed is cleared first, because the threads started below exit as soon as they see it
        // set.
        closed = false;
        startReaderThread();
        audioQueue = new LinkedList<>();
        bodyLength = -1;
        sendStartSpeak();
        startSender();
    }

    @Override
    public void onStop() {
        // Stopspeak must go out before talking is cleared, because sendStopSpeak sends nothing
        // once talking is false.
        sendStopSpeak();
        talking = false;
        closed = true;
    }
}
