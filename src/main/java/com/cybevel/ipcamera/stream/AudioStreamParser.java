/*
 * Reads a camera's HTTP audio stream on a background thread and unpacks it byte by byte with a
 * state machine, passing fixed-size encoded chunks to decodeChunk. startStream gets the URL and
 * client from the proxy and feeds each read buffer to parsePayload. The fields state,
 * headerBuffer, frameLength and codecBuffer keep progress between reads, so a header or frame may
 * be split across buffers. The stream opens with a 20-byte header that is read and dropped, then a
 * 21-byte header whose byte 18 picks the codec. After that, frames repeat: a 20-byte header
 * holding the payload length, then that many payload bytes. Any read or parse failure ends the
 * loop, clears pcmChunk and wakes threads waiting on lock.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;

public class AudioStreamParser extends AbstractAudioStream {
    /**
     * Opened only when dumpFile is set, and closed after the read loop ends.
     */
    OutputStream output;
    private InputStream inputStream;
    /**
     * Stays u-law until the format header (state 1) has been parsed.
     */
    ICameraProxy.SupportedCodec codec = ICameraProxy.SupportedCodec.G711_ULAW;
    /**
     * Allocated once, on the first format header, with a size that depends on the codec; later
     * format headers do not resize it.
     */
    ByteBuffer codecBuffer;
    /**
     * Reused for every header; its position counts the header bytes gathered so far, so a header
     * can be completed across several parsePayload calls.
     */
    ByteBuffer headerBuffer = ByteBuffer.allocate(500);

    /**
     * Payload bytes of the current frame still to consume; set in state 2 and counted down in
     * state 3.
     */
    int frameLength = -1;
    int skipCount = 0;
    /**
     * 0 = opening header, 1 = format header, 2 = frame header, 3 = frame payload; after state 1
     * the parser alternates between 2 and 3.
     */
    int state = 0;

    public AudioStreamParser(ICameraProxy proxy) {
        super(proxy);
    }

    /**
     * Takes header bytes 12..15. Reversing them and then reading little-endian gives a big-endian
     * int. toBinaryString drops leading zeros, so the length is the 15 bits right after the
     * highest set bit. Example: raw 0x80A00000 is "1000000010100000…" and characters 1..15 are
     * "000000010100000", which is 160.
     */
    private void readFrameLength(byte[] b) {
        byte[] frmLen = new byte[4];
        System.arraycopy(b, 12, frmLen, 0, frmLen.length);
        reverseBytes(frmLen);
        int rawLength = ProtocolUtils.readLittleEndianInt(frmLen, 0);
        DebugLog.log("302 len raw: " + rawLength);
        String binaryStr = Integer.toBinaryString(rawLength);
        DebugLog.log("302 len binary: " + binaryStr);
        // The binary string must have at least 16 characters, so raw must be at least 0x8000;
        // otherwise substring throws, and the read loop catches this and ends the stream.
        frameLength = Integer.parseInt(binaryStr.substring(1, 16), 2);
        DebugLog.log("302 len: " + frameLength);
    }

    /**
     * Consumes exactly len bytes of b. Each header state appends one byte at a time until its size
     * is reached, then rewinds headerBuffer for the next header.
     */
    private void parsePayload(byte[] b, int len) throws Exception {
        for (int i = 0; i < len; i++) {
            switch (state) {
                case 0: {
                    headerBuffer.put(b[i]);
                    if (headerBuffer.position() >= 20) {
                        // audio header
                        int headerLen = headerBuffer.position();
                        ((Buffer) headerBuffer).position(0);
                        byte[] audioHeader = new byte[headerLen];
                        headerBuffer.get(audioHeader, 0, audioHeader.length);
                        ((Buffer) headerBuffer).rewind();
                        state = 1;
                    } else {
                        if (headerBuffer.remaining() == 0) {
                            DebugLog.log("Failed to parse header: " + new String(headerBuffer.array()));
                            ((Buffer) headerBuffer).rewind();
                        }
                    }
                    break;
                }

                case 1: {
                    headerBuffer.put(b[i]);
                    if (headerBuffer.position() >= 21) {
                        int headerLen = headerBuffer.position();
                        ((Buffer) headerBuffer).position(0);
                        byte[] audioHeader = new byte[headerLen];
                        headerBuffer.get(audioHeader, 0, audioHeader.length);
                        DebugLog.log("302 format: " + audioHeader[18]);
                        // Any code not listed throws, which the read loop catches, ending the
                        // stream.
                        switch (audioHeader[18]) {
                            // code: 1=PCM, 2=u-Law, 3=A-Law, 4=ADPCM, 7=G.726-24Kbps, 8=G.726-32Kbps
                            case 1:
                                codec = ICameraProxy.SupportedCodec.PCM;
                                break;
                            case 2:
                                codec = ICameraProxy.SupportedCodec.G711_ULAW;
                                break;
                            case 3:
                                codec = ICameraProxy.SupportedCodec.G711_ALAW;
                                break;
                            case 4:
                                codec = ICameraProxy.SupportedCodec.MS_ADPCM;
                                break;
                            case 7:
                                codec = ICameraProxy.SupportedCodec.G726_24BIT;
                                break;
                            case 8:
                                codec = ICameraProxy.SupportedCodec.G726_32BIT;
                                break;
                            default:
                                throw new Exception("Unsupported audio codec, please change to one of the following: PCM, G.711, MS ADPCM, G.726 32K");
                        }

                        // The size is chosen per codec: 1000 for G.726 32K, 750 for G.726 24K,
                        // 4000 for PCM, and 2000 for u-law, A-law and ADPCM.
                        if (codecBuffer == null) {
                            int bufferSize = 2000;
                            switch (codec) {
                                case G726_32BIT:
                                    bufferSize = 1000;
                                    break;
                                case G726_24BIT:
                                    bufferSize = 750;
                                    break;
                                case PCM:
                                    bufferSize = 4000;
                                    break;
                            }
                            codecBuffer = ByteBuffer.allocate(bufferSize);
                        }

                        ((Buffer) headerBuffer).rewind();
                        state = 2;
                    } else {
                        if (headerBuffer.remaining() == 0) {
                            DebugLog.log("Failed to parse header: " + new String(headerBuffer.array()));
                            ((Buffer) headerBuffer).rewind();
                        }
                    }
                    break;
                }

                case 2: {
                    headerBuffer.put(b[i]);
                    if (headerBuffer.position() >= 20) {
                        int headerLen = headerBuffer.position();
                        ((Buffer) headerBuffer).position(0);
                        byte[] audioHeader = new byte[headerLen];
                        headerBuffer.get(audioHeader, 0, audioHeader.length);
                        DebugLog.log("302 audio hdr: " + ProtocolUtils.toHexString(audioHeader));
                        readFrameLength(audioHeader);
                        ((Buffer) headerBuffer).rewind();
                        state = 3;
                    } else {
                        if (headerBuffer.remaining() == 0) {
                            DebugLog.log("Failed to parse header: " + new String(headerBuffer.array()));
                            ((Buffer) headerBuffer).rewind();
                        }
                    }
                    break;
                }
                case 3: {
                    if (skipCount > 0) {
                        skipCount--;
                        frameLength--;
                    } else {
                        // parsing audio stream
                        int itemsToCopy = Math.min(Math.min(len - i, frameLength), codecBuffer.remaining());
                        codecBuffer.put(b, i, itemsToCopy);
                        frameLength -= itemsToCopy;
                        i += itemsToCopy - 1;
                    }

                    // A full buffer is decoded and then refilled from position 0; a partly filled
                    // buffer carries over into the next frame's payload.
                    if (codecBuffer.remaining() == 0) {
                        decodeChunk(codec, codecBuffer);
                        ((Buffer) codecBuffer).rewind();
                    }
                    // Frame done; the next byte begins another 20-byte frame header.
                    if (frameLength == 0) {
                        state = 2;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reverses the array in place by swapping its ends inward; a null array is left unchanged.
     */
    private static void reverseBytes(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    @Override
    protected void startStream() {
        // Runs the whole fetch and parse loop off the caller's thread; startStream returns at
        // once.
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = proxy.getAudioUrl();
                    HttpResponse resp = proxy.getClient().get(url, null, null);
                    DebugLog.log("content type: " + resp.getEntity().getContentType().getValue());
                    inputStream = resp.getEntity().getContent();
                    if (dumpFile != null) {
                        output = new FileOutputStream(dumpFile);
                    }
                    byte[] buffer = new byte[4096];
                    int read;
                    // stopped is checked only between reads, so a blocking read delays the stop.
                    while (!stopped) {
                        try {
                            read = inputStream.read(buffer);
                            // End of stream is turned into an exception so it takes the same
                            // shutdown path as a read or parse error.
                            if (read == -1) throw new EOFException();
                            parsePayload(buffer, read);
                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            // A null pcmChunk plus notifyAll wakes any thread waiting on lock, so
                            // it does not wait forever after the stream ends.
                            synchronized (lock) {
                                pcmChunk = null;
                                lock.notifyAll();
                            }
                            break;
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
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
