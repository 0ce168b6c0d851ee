/*
 * Receives camera audio over a raw TCP socket and turns it into filtered 16-bit sample blocks. A
 * reader thread sends a plain-text GET request and feeds each chunk it receives into a byte-level
 * state machine. State 0 collects a text header ending in a blank line and picks the codec and
 * frame buffer size from its "m=audio" line. State 1 waits for a '$' byte, state 2 collects a
 * fixed 19-byte packet header, and state 3 copies payload bytes into frameBuffer. Whenever
 * frameBuffer fills, decodeFrame decodes it and publishes a copy of the samples under lock.
 * read(), called from another thread, waits on that lock for the next published block. stop()
 * wakes the waiter and closes the socket stream.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.audio.FFAudioDecoder;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtpAudioReceiver implements AudioStream {

    /**
     * The blank line that ends the text header. feedData compares the last four buffered bytes
     * against it.
     */
    static final byte[] HEADER_END = "\r\n\r\n".getBytes();
    ICameraProxy proxy;
    FFAudioDecoder aacDecoder;
    ByteBuffer frameBuffer;
    ByteBuffer directOutBuffer;
    IirFilter audioFilter;
    protected Object lock = new Object();
    protected boolean frameReady = false;
    protected boolean closed = false;
    private InputStream socketInput;
    /**
     * The default codec stays in effect unless parseSdp picks another.
     */
    ICameraProxy.SupportedCodec codec = ICameraProxy.SupportedCodec.G726_16BIT;
    /**
     * Reused for every decode, so published results are cloned rather than shared.
     */
    short[] samples = new short[G726Codec.VOICE_FRAME_SIZE];
    protected short[] decodedSamples;
    /**
     * Holds either the text header (state 0) or the 19 bytes after '$' (state 2). A text header
     * longer than 150 bytes is discarded and collection starts over.
     */
    ByteBuffer headerBuffer = ByteBuffer.allocate(150);
    /**
     * Values 0–3 match the cases in feedData, and parsing resumes in the same state with the next
     * chunk.
     */
    int parseState = 0;
    /**
     * Counts the bytes still to be read for the current header block or packet payload.
     */
    protected int remainingBytes = -1;
    /**
     * Counts the leading payload bytes still to be dropped before copying into frameBuffer.
     */
    protected int skipBytes = 0;

    int payloadType = -1;

    public RtpAudioReceiver(ICameraProxy proxy) {
        audioFilter = new IirFilter();
        this.proxy = proxy;
    }

    /**
     * Returns the value parsed from the second space-separated field of the last "m=audio" line,
     * or -1 if there is no such line or the field is not an integer.
     */
    private int parseSdp(byte[] header) {
        String s = new String(header);
        DebugLog.debug("9820: parse header: " + s);
        String[] lines = s.split("\r\n");

        int len = -1;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("m=audio")) {
                String[] fields = line.split(" ");
                if (fields.length > 1) {
                    try {
                        len = Integer.parseInt(fields[1]);
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (len != -1) {
            // frameBuffer is sized only on the first successful header, so later headers cannot
            // change its size.
            if (frameBuffer == null) {
                int buffSize = 2000;
                // With 97, each decode uses 500 bytes as G726_16BIT. With 8 it uses 2000 bytes as
                // G711_ALAW. Any other value keeps the current codec with a 2000-byte buffer.
                switch (len) {
                    case 97:
                        codec = ICameraProxy.SupportedCodec.G726_16BIT;
                        buffSize = 500;
                        break;
                    case 8:
                        codec = ICameraProxy.SupportedCodec.G711_ALAW;
                        break;
                }
                frameBuffer = ByteBuffer.allocate(buffSize);
            }
        }
        DebugLog.debug("9820: Length " + len + ", codec: " + codec.name());

        return len;
    }

    /**
     * Runs on the reader thread and may stop partway through a header or packet. parseState,
     * remainingBytes and skipBytes carry the position over to the next chunk.
     */
    private void feedData(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            switch (parseState) {
                case 0:
                    headerBuffer.put(data[i]);
                    if (headerBuffer.position() > 4) {
                        // Steps back four bytes, compares them with HEADER_END, then restores the
                        // write position.
                        int pos = headerBuffer.position();
                        headerBuffer.position(headerBuffer.position() - 4);
                        int j = 0;
                        while (j < HEADER_END.length && headerBuffer.get() == HEADER_END[j]) {
                            j++;
                        }
                        headerBuffer.position(pos);
                        if(j == HEADER_END.length) {
                            pos = headerBuffer.position();
                            // The whole header, including the blank line, is copied out and the
                            // buffer is rewound, so a failed parse leaves state 0 ready for a new
                            // header.
                            headerBuffer.rewind();
                            byte[] headerData = new byte[pos];
                            headerBuffer.get(headerData, 0, headerData.length);
                            headerBuffer.rewind();
                            if (parseSdp(headerData) != -1) {
                                parseState = 1;
                            }
                        } else if(headerBuffer.remaining() == 0) {
                            DebugLog.debug("9820: Failed to parse header: " + new String(headerBuffer.array()));
                            headerBuffer.rewind();
                        }
                    }
                    break;
                case 1:
                    // Bytes outside a packet are ignored until the '$' that starts the next one.
                    if ((char) data[i] == '$') {
                        parseState = 2;
                        // Exactly 19 more bytes are collected as the packet header before the
                        // payload.
                        remainingBytes = 19;
                        headerBuffer.rewind();
                    }
                    break;
                case 2:
                    headerBuffer.put(data[i]);
                    remainingBytes--;
                    if (remainingBytes == 0) {
                        parseState = 3;
                        parseRtpHeader();
                    }
                    break;
                case 3:
                    // Skipped bytes count against the packet length but never reach frameBuffer.
                    if(skipBytes > 0) {
                        skipBytes--;
                        remainingBytes--;
                    } else {
                        // Copies as much as this chunk, the packet and frameBuffer all allow. The
                        // loop index jumps past the copied bytes, and the for loop's i++ adds the
                        // last one.
                        int len = Math.min(length - i, remainingBytes);
                        len = Math.min(len, frameBuffer.remaining());
                        frameBuffer.put(data, i, len);
                        remainingBytes = remainingBytes - len;
                        i = i + (len - 1);
                    }
                    // Frames are cut by frameBuffer's size, not by packet boundaries, so one
                    // decoded frame may hold payload from several packets.
                    if (frameBuffer.remaining() == 0) {
                        decodeFrame();
                        frameBuffer.rewind();
                    }
                    // At the end of the packet, the parser goes back to waiting for '$'.
                    if (remainingBytes == 0) {
                        parseState = 1;
                    }
                    break;
            }
        }
    }

    @Override
    public void start() {
        startReaderThread();
    }

    @Override
    public short[] read() throws IOException {
        try {
            boolean first = true;
            while (!closed && first) {
                if (!frameReady) {
                    try {
                        synchronized (this.lock) {
                            this.lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait, and the loop waits again.
                        continue;
                    }
                }
                first = false;
            }
            // This is reached, for example, when stop() wakes the caller before any frame has been
            // decoded.
            if (decodedSamples == null) {
                throw new IOException("Audio chunk not ready");
            }
            return this.decodedSamples;
        } finally {
            // The ready flag is cleared even when an exception is thrown, so the next call waits
            // for a new frame.
            this.frameReady = false;
        }
    }
    
    @Override
    public void stop() {
        // Setting closed before notify lets a woken read() leave its loop instead of waiting
        // again.
        closed = true;
        synchronized (this.lock) {
            lock.notify();
        }
        try {
            if (socketInput != null) {
                // Closing the socket's input stream also closes the socket, which ends the reader
                // thread's blocking read.
                socketInput.close();
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    public AudioCallback asDataSource() {
        return null;
    }

    /**
     * Reads bytes 3–6 of the collected 19 bytes as a big-endian length and the low 7 bits of byte
     * 8 as the payload type.
     */
    protected void parseRtpHeader() {
        byte[] byteArray = headerBuffer.array();
        int len = ((byteArray[3] & 0xFF) << 24) | ((byteArray[4] & 0xFF) << 16) | ((byteArray[5] & 0xFF) << 8) | (byteArray[6] & 0xFF);
        payloadType = byteArray[8] & 0xFF & 0x7f;
        DebugLog.debug(String.format("RTP lenght: %d, type: %d", len, payloadType));
        remainingBytes = len;
        // For example, a length of 176 leaves 164 bytes. Type 97 or 8 then drops 4 of them and
        // copies 160 into frameBuffer.
        remainingBytes -= 12;
        switch (payloadType) {
            case 97:
                skipBytes = 4;
                break;
            case 8:
                skipBytes = 4;
                break;
            default:
                // Packets of any other type are consumed entirely as skipped bytes.
                skipBytes = remainingBytes;
        }
    }

    protected void startReaderThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = proxy.getAudioUrl();
                    URI url = new URI(path);
                    // A URL without an explicit port gives -1 from getPort, and the Socket
                    // constructor then throws. The outer catch only logs this.
                    Socket socket = new Socket(url.getHost(), url.getPort());
                    // The user name and password are sent as plain text separated by a space.
                    String authorization = proxy.getConfig().getUser() + " " + proxy.getConfig().getPassword();
                    String str = "GET " + path + " HTTP/1.1\r\n" +
                            "User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n" +
                            "Connection: Keep-Alive\r\n" +
                            "Cache-Control: no-cache\r\n" +
                            "Authorization: " + authorization + "\r\n" +
                            "Content-Length: 57\r\n\r\n" +
                            "Cseq: 1\r\n" +
                            "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
                    socket.getOutputStream().write(str.getBytes());
                    socket.getOutputStream().flush();

                    // Stored in a field before reading starts, so stop() can close it from another
                    // thread.
                    socketInput = socket.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (!closed) {
                        try {
                            int count = socketInput.read(buffer);
                            // End of stream or any read or parse exception ends the thread without
                            // notifying read().
                            if (count == -1) break;
                            feedData(buffer, count);
                        } catch (Exception e) {
                            DebugLog.debug("9820: err " + e.getMessage());
                            DebugLog.error(e.getMessage(), e);
                            break;
                        }
                    }
                    if (socketInput != null) {
                        try {
                            socketInput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.debug("9820: err2 " + e.getMessage());
                    DebugLog.error(e.getMessage(), e);
                }
            }
        }.start();
    }

    /**
     * Called from feedData only when frameBuffer is full, so the whole backing array is one frame.
     */
    protected void decodeFrame() {
        // 解码
        byte[] inBuffer = null;
        if (!frameBuffer.isDirect()) {
            // frameBuffer is created with allocate(), so it has an accessible backing array.
            inBuffer = frameBuffer.array();
        }
        DebugLog.debug("decode " + frameBuffer.position());
        switch (codec) {
            case G711_ALAW:
                G726Codec.getCodec().decode711(inBuffer, samples, G726Codec.TYPE_G711_ALAW);
                break;
            case G711_ULAW:
                G726Codec.getCodec().decode711(inBuffer, samples, G726Codec.TYPE_G711_ULAW);
                break;
            case G726_16BIT:
                G726Codec.getCodec().decode2(inBuffer, samples, G726Codec.SAMPLE_RATE_16BIT);
                break;
            case G726_32BIT:
                G726Codec.getCodec().decode2(inBuffer, samples, G726Codec.SAMPLE_RATE_32BIT);
                break;
            case G726_24BIT:
                G726Codec.getCodec().decode2(inBuffer, samples, G726Codec.SAMPLE_RATE_24BIT);
                break;
            case G726_40BIT:
                G726Codec.getCodec().decode(inBuffer, samples, G726Codec.SAMPLE_RATE_40BIT);
                break;
            case PCM:
                // Treats the frame as little-endian 16-bit PCM and fills all of samples. This
                // throws if the frame holds fewer bytes than samples needs.
                ByteBuffer.wrap(inBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                break;
            case AAC:
                // Hands the filled byte count to the AAC decoder. Nothing is published when the
                // decoder has no frame ready or returns no samples.
                int pos = frameBuffer.position();
                directOutBuffer.rewind();
                frameBuffer.rewind();
                aacDecoder.decodeFrame(frameBuffer, pos);
                if(!aacDecoder.isFrameReady()) {
                    return;
                }
                int size = aacDecoder.decodeFrameToDirectBuffer(directOutBuffer);
                DebugLog.debug("AAC decoded size: " + size + ", isFrameReady " + aacDecoder.isFrameReady());
                if(size > 0) {
                    // samples is resized to the decoder's output, so later blocks from other
                    // codecs use that length too.
                    if(size != samples.length) {
                        samples = new short[size];
                    }
                    directOutBuffer.rewind();
                    directOutBuffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
                    break;
                }
                return;
            default:
                break;
        }

        // Filters samples in place before they are published.
        audioFilter.filter(samples);
        DebugLog.debug("decoded samples: " + samples.length);
        // Mark as ready and notify waiters
        synchronized (this.lock) {
            // A clone is published because samples is overwritten by the next decode while read()
            // may still hold the previous block.
            this.decodedSamples = samples.clone();
            this.frameReady = true;
            lock.notify();
        }
    }
}
