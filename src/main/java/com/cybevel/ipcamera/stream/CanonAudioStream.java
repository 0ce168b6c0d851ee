/*
 * Plays and talks back Canon camera audio over HTTP. startStream's thread reads the audio URL, and
 * parseStream, a byte-at-a-time state machine, copies the 80-byte u-law payload of each data
 * packet into a 2000-byte frame buffer that goes to decodeChunk once full. For talk, onStart
 * queries the camera's info and starts the sender thread; onAudioData queues PCM buffers in
 * pending under the shared lock, and the sender resamples them to 8000 Hz, encodes them to u-law,
 * wraps 80-byte pieces in packet framing and posts them in batches. running gates both the queuing
 * and the sender loop, and onStop clears it.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Canon Audio stream
 * <p>
 * Receives G.711 u-law audio over HTTP and posts talk audio to
 * /-wvaudio-01-/recv as G.711 u-law packets:
 * <pre>
 * 35 36 0D 0A 02 00 00 00 00 00 + DATA (80 bytes) + 0D 0A
 * </pre>
 */
public class CanonAudioStream extends AbstractAudioStream implements AudioCallback {

    /**
     * Parser state: 0 searches for the packet header, 1 reads the type byte, 2 consumes the packet
     * body.
     */
    int state = 0;
    /**
     * Collects payload bytes across packets; allocated once, on the first header match, with 2000
     * bytes, which is 25 payloads of 80 bytes.
     */
    ByteBuffer frameBuffer;
    /**
     * Shared by the header search and the type byte; rewound after each match or when it fills
     * without one.
     */
    ByteBuffer headerBuffer = ByteBuffer.allocate(150);
    /**
     * Bytes left in the current packet body, counting the skipped ones as well as those stored.
     */
    int bytesLeft = -1;
    int skipBytes = 0;
    boolean running = false;
    /**
     * Rate of the talk PCM, set through setSampleRate; the sender resamples any other rate to
     * 8000.
     */
    int sampleRate;
    /**
     * Id read from the reply to each post and appended to the next post's URL; 0 means no id has
     * been received yet.
     */
    long packageId = 0;  //接收数据的package id
    byte[] prefix = {}; //发送数据的前缀.
    /**
     * Encoded u-law bytes that did not fill a whole 80-byte piece, carried over and prepended to
     * the next batch.
     */
    byte[] leftover = null;
    static final byte[] HEADER = {}; //校验开始字节

    /**
     * Talk PCM buffers from onAudioData awaiting the sender; created in onStart and touched only
     * under lock.
     */
    LinkedList<byte[]> pending;
    PipedOutputStream pipe;
    private InputStream responseStream;

    public CanonAudioStream(ICameraProxy proxy) {
        super(proxy);
    }

    /**
     * 接收数据
     * @param buffer
     * @param nRead
     */
    private void parseStream(byte[] buffer, int nRead) {

        for (int i = 0; i < nRead; i++) {
            switch (state) {

                case 0:
                    headerBuffer.put(buffer[i]);
                    // Once more bytes than the header length are buffered, the tail is compared
                    // with HEADER; a match moves to state 1, and a buffer that fills without a
                    // match is logged and discarded.
                    if (headerBuffer.position() > HEADER.length) {
                        int savePos = headerBuffer.position();
                        headerBuffer.position(headerBuffer.position() - 4);
                        int find = 0;
                        while (find < HEADER.length && headerBuffer.get() == HEADER[find]) {
                            find++;
                        }
                        headerBuffer.position(savePos);
                        if (find == HEADER.length) {
                            state = 1;
                            headerBuffer.rewind();
                            if (frameBuffer == null) {
                                frameBuffer = ByteBuffer.allocate(2000);
                            }
                        } else if (headerBuffer.remaining() == 0) {
                            DebugLog.log("Failed to parse header: " + new String(headerBuffer.array()));
                            headerBuffer.rewind();
                        }
                    }
                    break;
                case 1:
                    headerBuffer.put(buffer[i]);
                    // Type byte 2 marks a data packet: 5 bytes are skipped and the next 80 go to
                    // the frame, 85 in all; any other type skips 5 bytes and stores nothing.
                    if (headerBuffer.position() == 1) {
                        if (headerBuffer.get(0) == 2) {
                            skipBytes = 5;
                            bytesLeft = 85;
                        }
                        else {
                            skipBytes = 5;
                            bytesLeft = 5;
                        }
                        state = 2;
                    }
                    break;
                case 2:
                    if (skipBytes > 0) {
                        skipBytes--;
                    }
                    else {
                        frameBuffer.put(buffer[i]);
                    }
                    bytesLeft--;
                    // With 2000 bytes buffered (25 data packets) the frame is decoded as u-law and
                    // refilled from the start.
                    if (frameBuffer.remaining() == 0) {
                        decodeChunk(ICameraProxy.SupportedCodec.G711_ULAW, frameBuffer);
                        frameBuffer.rewind();
                    }
                    // When the body is consumed, any trailing bytes such as the closing CR LF are
                    // scanned by the next header search.
                    if (bytesLeft == 0) {
                        state = 0;
                    }
                    break;
            }
        }
    }

    /**
     * 发送数据包
     * @param buffer
     */
    private void postChunk(byte[] buffer) {
        try {
            String url = MessageFormat.format("http://{0}:{1}", config.host, config.port);
            String post = MessageFormat.format("/-wvaudio-01-/recv?t=win-a-300&l=100", config.host, config.port);

            // Once an id is known it is appended directly to the end of the query string.
            if (packageId > 0) {
                post = post + "" + packageId;
            }
            DebugLog.log("canon talk, post url:" + post);

            HttpPost httppost = new HttpPost(url + post);
            // The body is the batched packets followed by prefix.
            byte[] content = ProtocolUtils.concat(buffer, prefix);

            httppost.setEntity(new ByteArrayEntity(content ));
            httppost.addHeader("Content-Type", "application/x-wva-100");

            // Blocking call; the whole reply is buffered before it is searched.
            HttpResponse response = proxy.getClient().execute(httppost);

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            response.getEntity().writeTo(result);
            byte[] output = result.toByteArray();
            DebugLog.log("canon talk, result=" + ProtocolUtils.toHexString(output));

            int idx = ProtocolUtils.indexOf(output, new byte[]{});
            if (idx >= 0) {
                DebugLog.log("canon talk, post result= 0x" + String.format("", output[idx + 4] & 0xff));
            }

            idx = ProtocolUtils.indexOf(output, new byte[]{});
            if (idx >= 0) {
                // The id is read as a big-endian int five bytes past the position indexOf returns
                // and is sent with the next post; when nothing is found the previous id is kept.
                packageId = ProtocolUtils.readBigEndianInt(output, idx + 5);
            }
            DebugLog.log("canon talk, lastPackageId=" + packageId);
            result.close();

        } catch (Exception e) {
            // Failures are only logged, so the sender carries on with the next batch.
            DebugLog.log("canon talk, error:" + e.getMessage());
            DebugLog.logError(e.getMessage(), e);
        }

    }

    /**
     * prepare after received data.
     * will convert to G711 and send to server.
     */
    private void startSender() {
        new Thread() {
            @Override
            public void run() {
                // Each pass takes at most one queued buffer and then sleeps 100 ms, until onStop
                // clears running.
                while (running) {
                    if (pending.size() >= 1) {
                        try {

                            byte[] buffer = null;

                            // Polling under lock keeps pending consistent with onAudioData adding
                            // to it from other threads.
                            synchronized (lock) {
                                for (int i = 0; i < 1; i++) {
                                    buffer = ProtocolUtils.concat(buffer, pending.poll());
                                }
                            }

                            DebugLog.log("canon talk, buffer len:" + buffer.length);
                            if (sampleRate != 8000) {
                                buffer = ProtocolUtils.resample(buffer, sampleRate, 8000);
                            }
                            // u-law halves the byte count, e.g. 320 samples (640 bytes of PCM)
                            // become 320 bytes.
                            buffer = encodeChunk(ICameraProxy.SupportedCodec.G711_ULAW, buffer);
                            DebugLog.log("canon talk : encoded buffer:" + buffer.length);
                            // Bytes left over from the previous pass go first so the stream of
                            // 80-byte pieces stays continuous.
                            if (leftover != null) {
                                buffer = ProtocolUtils.concat(leftover, buffer);
                                leftover = null;
                            }

                            int n = 0;
                            byte[] chunk = null;
                            byte[] packet = null;
                            int chunkSize = 80;
                            // Splits the data into 80-byte pieces; a tail shorter than 80 is saved
                            // as leftover for the next pass rather than sent padded.
                            while (n < buffer.length) {
                                chunk = new byte[chunkSize];
                                int lastLen = Math.min(chunkSize, buffer.length - n);
                                if (lastLen < chunkSize) {
                                    leftover = new byte[lastLen];
                                    System.arraycopy(buffer, n, leftover, 0, lastLen);
                                    break;
                                }
                                System.arraycopy(buffer, n, chunk, 0, lastLen);
                                n += 80;
                                // wrapPacket adds 12 bytes, so each piece becomes 92.
                                chunk = wrapPacket(chunk);     //加头和尾
                                packet = ProtocolUtils.concat(packet, chunk);
                                // A batch is posted once another piece would push it past 925
                                // bytes: after 10 pieces it holds 920 and 920 + 92 = 1012, so
                                // batches carry 10 packets, each followed by a 100 ms pause.
                                if (packet.length + 80 + 12 > 925) {
                                    postChunk(packet);

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        DebugLog.logError(e.getMessage(), e);
                                    }
                                    packet = null;
                                }
                            }
                            // Pieces still held are posted without waiting for a full batch.
                            if (packet != null) {
                                postChunk(packet);
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage(), e);
                            // On failure every thread waiting on lock is woken, including a
                            // blocked read.
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        DebugLog.logError(e.getMessage(), e);
                    }
                }
            }
        }.start();
    }

    @Override
    public void setSampleRate(int rate) {
        sampleRate = rate;
    }



    /**
     * Frames one 80-byte u-law piece in the layout from the class comment: a 10-byte header whose
     * last five bytes stay zero, the data, and a trailing CR LF.
     */
    byte[] wrapPacket(byte[] bytes) {

        byte[] header = new byte[10];
        header[0] = 0x35; // 5
        header[1] = 0x36; // 6
        header[2] = 0x0d; // \r
        header[3] = 0x0a; // \n
        header[4] = 2;

        byte[] tail = new byte[2];
        tail[0] = 0x0d;
        tail[1] = 0x0a;

        byte[] buffer = new byte[header.length + bytes.length + tail.length];
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(bytes, 0, buffer, header.length, bytes.length);

        System.arraycopy(tail, 0, buffer, buffer.length-2, tail.length);
        return buffer;
    }

    @Override
    public void onAudioData(byte[] buffer) {
        // Audio arriving before onStart or after onStop is dropped.
        if (running) {
            synchronized (lock) {
                pending.add(buffer);
            }
        }
    }

    @Override
    public AudioCallback asDataSource() {
        // Unlike the base class, returns itself whatever the talk stream type.
        return this;
    }

    @Override
    protected void startStream() {
        // Reads until stopped, end of stream or a read error, then closes the stream; a failure
        // opening the connection is only logged. stopped is checked only between reads.
        new Thread() {
            @Override
            public void run() {
                try {
                    String audioUrl = proxy.getAudioUrl();
                    HttpResponse response = proxy.getClient().get(audioUrl, null, null);
                    byte[] buffer = new byte[4096];
                    responseStream = response.getEntity().getContent();

                    while (!stopped) {
                        try {
                            int r = responseStream.read(buffer);
                            if (r < 0) {
                                break;
                            }
                            parseStream(buffer, r);
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage(), e);
                            break;
                        }
                    }
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage(), e);
                }
            }
        }.start();
    }

    @Override
    public void onStart() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // pending is created before running is set, because onAudioData adds to it
                    // once running is true.
                    pending = new LinkedList<byte[]>();
                    running = true;

                    String url = MessageFormat.format("http://{0}:{1}/-wvaudio-01-/info", config.host, config.port);

                    HttpResponse response = proxy.getClient().get(url, null, null);
                    ByteArrayOutputStream info = new ByteArrayOutputStream();
                    response.getEntity().writeTo(info);

                    byte[] buffer = info.toByteArray();
                    info.close();
                    DebugLog.log("canon talk, info=" + ProtocolUtils.toHexString(buffer));
                    int idx = ProtocolUtils.indexOf(buffer, new byte[]{});
                    if (idx >= 0) {
                        byte format = buffer[idx+4];  //format
                        DebugLog.log("canon talk, mode=0x " + String.format("", (format & 0xff) ));
                        // A format byte of 0x00 or 0x40, read four bytes past the located
                        // position, makes the thread return without starting the sender.
                        switch (format) {
                            case (byte) 0x00:
                            case (byte) 0x40:
                                //暂时不处理
                                return;
                        }
                    }
                    pipe = null;
                    startSender();

                } catch (Exception e) {
                    DebugLog.logError(e.getMessage(), e);
                }
            }
        }.start();
    }

    @Override
    public void onStop() {
        try {
            // Clearing running stops queuing and ends the sender loop after its current pass.
            running = false;
            if (pipe != null)
                pipe.close();
        } catch (Exception e) {
            DebugLog.logError(e.getMessage(), e);
        }
    }
}
