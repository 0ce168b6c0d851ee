/*
 * Pulls an audio track from a camera over RTSP, with RTP carried on the same TCP connection, and
 * pushes each audio payload into the inherited frameBuffer for decoding. A reader thread sends
 * DESCRIBE and, when ProtocolUtils can build an authorization header from the reply, repeats it
 * with that header, then hands every read chunk to feedData. feedData is a byte-level state
 * machine: states 0 and 1 collect RTSP response headers and SDP bodies, and states 2 to 5 find
 * '$'-framed packets, read their RTP header, and copy or skip the payload. The SDP reply picks the
 * codec and buffer sizes and sends SETUP; a SETUP reply carrying a session sends PLAY, which
 * starts a keep-alive thread that runs until closed is set. Parser fields are used only by the
 * reader thread, but nextCSeq and the socket's output stream are also used by the keep-alive
 * thread.
 */
package com.cybevel.ipcamera.stream;

import android.text.TextUtils;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.FFAudioDecoder;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * rtsp g711/g726 audio
 * rtsp audio AAC
 */
public class RtspAudioClient extends RtpAudioReceiver {
    /**
     * Parsed from the media URL; supplies the host and the port, with 554 used when the URL has
     * none.
     */
    URI uri;
    protected Socket socket;
    /**
     * Built by ProtocolUtils.buildAuthHeader from a server reply; while it is empty or null,
     * requests go out without an Authorization line.
     */
    String authorization;
    /**
     * Taken from the Session response header with everything from the first ';' on dropped; PLAY,
     * keep-alive and TEARDOWN echo it.
     */
    private String sessionId;
    /**
     * Track URL from the audio section's a=control attribute, made absolute against mediaUrl;
     * SETUP and PLAY are sent to it.
     */
    private String controlUrl;
    String mediaUrl;
    /**
     * Starts at 1 and grows by one for every request through nextCSeq.
     */
    int cseq = 1;
    /**
     * RTP payload type from the last field of the m=audio line; packets of any other type are
     * skipped. Stays 0 when the SDP has no audio section.
     */
    int audioPayloadType = 0;
    /**
     * Protocol step reached; feedData and the reader thread use it to decide whether a reply is a
     * challenge to SETUP or to PLAY.
     */
    RtspVideoClient.RtspState state = RtspVideoClient.RtspState.DESCRIBE;

    public RtspAudioClient(ICameraProxy proxy) {
        super(proxy);

        // Holds one response header, one SDP body or one 15-byte packet prefix at a time; headers
        // are limited to 1000 bytes, while a longer body gets a larger buffer in feedData.
        headerBuffer = ByteBuffer.allocate(1000);
    }

    /**
     * Splits the header on CRLF, reads "Key: value" lines and returns Content-Length, or 0 when it
     * is absent, which callers take to mean a reply without a body. As a side effect it records
     * the session, e.g. "Session: ABC;x=1" stores "ABC".
     */
    private int parseResponseHeader(byte[] buffer) {
        String sdp = new String(buffer);
        DebugLog.debug("parse header: " + sdp);
        String[] lines = sdp.split("\r\n");
        int contentLength = 0;
        for (String line : lines) {
            // Lines without a colon, such as the status line, are ignored.
            int index = line.indexOf(':');
            if (index != -1) {
                String key = line.substring(0, index).trim();
                String value = line.substring(index + 1).trim();
                if ("Content-Length".equalsIgnoreCase(key))
                    contentLength = Integer.parseInt(value);
                if ("Session".equalsIgnoreCase(key)) {
                    index = value.indexOf(';');
                    if (index != -1)
                        sessionId = value.substring(0, index);
                    else
                        sessionId = value;

                    DebugLog.debug("session: " + sessionId);
                }
            }
        }
        return contentLength;
    }

    /**
     * Reads the SDP body, looking only at lines inside an m=audio section to get the control URL,
     * the rtpmap and, for AAC, the decoder config. It then fixes codec and frameBuffer from the
     * payload type and sends SETUP, so it must run before any RTP data arrives.
     */
    private void parseSdp(byte[] data) {
        String sdp = new String(data);
        DebugLog.debug("parseSDP: " + sdp);
        // Splitting on LF and trimming each line handles both CRLF and bare LF endings.
        String[] lines = sdp.split("\n");
        boolean audio = false;
        String rtpmap = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("m=")) {
                // For "m=audio 0 RTP/AVP 97" this sets audioPayloadType to 97; when several
                // formats are listed, only the last is kept.
                if (line.startsWith("m=audio")) {
                    audio = true;
                    int i = line.lastIndexOf(" ");
                    if (i > 0) {
                        audioPayloadType = Integer.parseInt(line.substring(i + 1));
                    }
                } else {
                    // Any other media section switches audio off, so its attributes, such as its
                    // own a=control, are ignored.
                    audio = false;
                }
            }

            if (!audio)
                continue;

            if (line.startsWith("a=")) {
                if (line.startsWith("a=control:")) {
                    controlUrl = line.substring("a=control:".length());
                    // A relative value such as "trackID=2" is appended to mediaUrl after a slash.
                    if (controlUrl != null && !controlUrl.startsWith("rtsp://")) {
                        controlUrl = mediaUrl + "/" + controlUrl;
                    }
                }

                if (line.startsWith("a=rtpmap")) {
                    rtpmap = line.substring("a=rtpmap:".length());
                    // For "a=rtpmap:97 MPEG4-GENERIC/16000/1", splitting on '/' gives params[1]
                    // "16000" and params[2] "1", so AAC is chosen only when both fields follow.
                    // Setting frameBuffer here also keeps the payload-type switch below from
                    // replacing the codec.
                    if (line.toLowerCase().contains("mpeg4-generic")) {
                        String[] params = line.split("/");
                        if (params.length > 2) {
                            DebugLog.debug("Use Codec AAC " + params[1] + " " + params[2]);
                            codec = ICameraProxy.SupportedCodec.AAC;
                            frameBuffer = ByteBuffer.allocateDirect(512);
                            directOutBuffer = ByteBuffer.allocateDirect(16000);
                        }
                    }
                }

                if (line.startsWith("a=fmtp:")) {
                    String fmtp = line.substring("a=fmtp:".length());
                    String[] params = fmtp.split(";");
                    int ind;
                    String key;
                    String value;
                    for (String param : params) {
                        ind = param.indexOf('=');
                        if (ind >= 0) {
                            key = param.substring(0, ind).trim();
                            value = param.substring(ind + 1);
                            if ("config".equalsIgnoreCase(key)) {
                                DebugLog.debug("Config " + value);
                                if (codec == ICameraProxy.SupportedCodec.AAC) {
                                    // The hex string becomes bytes through BigInteger, e.g. "1408"
                                    // gives {0x14, 0x08}. This runs only if codec is already AAC,
                                    // so the a=rtpmap line must come before a=fmtp.
                                    byte[] config = new BigInteger(value, 16).toByteArray();
                                    aacDecoder = new FFAudioDecoder(FFAudioDecoder.CODEC_AAC, config);
                                }
                            }
                        }
                    }
                }
            }
        }
        DebugLog.debug("audio type:" + audioPayloadType + ",rtpmap=" + rtpmap + ",control=" + controlUrl);

        // Static types 0, 8 and 13 map directly; dynamic types 96 and up are matched by name in
        // the rtpmap line.
        if (frameBuffer == null) {
            switch (audioPayloadType) {
                case 0: { //PCMU
                    codec = ICameraProxy.SupportedCodec.G711_ULAW;
                    frameBuffer = ByteBuffer.allocate(2000);
                    break;
                }

                case 8: { //PCMA
                    codec = ICameraProxy.SupportedCodec.G711_ALAW;
                    frameBuffer = ByteBuffer.allocate(2000);
                    break;
                }

                // Sizes 500, 750, 1000, 1250 and 2000 are in the ratio 2:3:4:5:8, the bits per
                // sample of G.726-16/24/32/40 and G.711, so each buffer holds 2000 samples.
                case 13: {
                    codec = ICameraProxy.SupportedCodec.G726_16BIT;
                    frameBuffer = ByteBuffer.allocate(500);
                    break;
                }

                // Types below 96 other than 0, 8 and 13, and dynamic types with no matching name,
                // leave codec unchanged and get a 2000-byte buffer.
                default: {
                    if (audioPayloadType >= 96) {
                        //from rtpmap first
                        if (rtpmap != null) {
                            rtpmap = rtpmap.toUpperCase();
                            if (rtpmap.contains("G726-16")) {
                                codec = ICameraProxy.SupportedCodec.G726_16BIT;
                                frameBuffer = ByteBuffer.allocate(500);
                                break;
                            } else if (rtpmap.contains("G726-24")) {
                                codec = ICameraProxy.SupportedCodec.G726_24BIT;
                                frameBuffer = ByteBuffer.allocate(750);
                                break;
                            } else if (rtpmap.contains("G726-32")) {
                                codec = ICameraProxy.SupportedCodec.G726_32BIT;
                                frameBuffer = ByteBuffer.allocate(1000);
                                break;
                            } else if (rtpmap.contains("G726-40")) {
                                codec = ICameraProxy.SupportedCodec.G726_40BIT;
                                frameBuffer = ByteBuffer.allocate(1250);
                                break;
                            } else if (rtpmap.contains("PCMA")) {
                                codec = ICameraProxy.SupportedCodec.G711_ALAW;
                                frameBuffer = ByteBuffer.allocate(2000);
                                break;
                            } else if (rtpmap.contains("PCMU")) {
                                // No break here, so execution reaches the 2000-byte allocation
                                // below.
                                codec = ICameraProxy.SupportedCodec.G711_ULAW;
                            }
                        }
                    }
                    frameBuffer = ByteBuffer.allocate(2000);
                    break;
                }
            }
        }

        // SETUP is sent straight from SDP parsing, so the next reply read is the SETUP reply.
        sendSetup();
    }

    /**
     * Asks for interleaved channels 0-1 so that RTP arrives on this TCP socket framed by '$',
     * adding Authorization once one exists. state becomes SETUP only after a successful write;
     * after an IOException it stays unchanged.
     */
    private void sendSetup() {
        try {
            String setup;
            if (TextUtils.isEmpty(authorization)) {
                setup = "SETUP " + controlUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq()) + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
            } else {
                setup = "SETUP " + controlUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq())
                        + "\r\nAuthorization: "
                        + authorization
                        + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
            }
            DebugLog.debug(setup);
            socket.getOutputStream().write(setup.getBytes());
            socket.getOutputStream().flush();
            state = RtspVideoClient.RtspState.SETUP;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the session id from the SETUP reply; after the write, state becomes PLAY and a
     * keep-alive thread starts. Every call, including a retry with authorization from the reader
     * thread, starts another keep-alive thread.
     */
    private void sendPlay() {
        try {
            DebugLog.debug("play " + controlUrl);
            String play;
            if (TextUtils.isEmpty(authorization)) {
                play = "PLAY " + controlUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq()) + "\r\nSession: " + sessionId + "\r\n\r\n";
            } else {
                play = "PLAY " + controlUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq())
                        + "\r\nAuthorization: "
                        + authorization
                        + "\r\nSession: " + sessionId + "\r\n\r\n";
            }
            DebugLog.debug(play);
            socket.getOutputStream().write(play.getBytes());
            socket.getOutputStream().flush();
            state = RtspVideoClient.RtspState.PLAY;

            startKeepAlive();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps first, so the first OPTIONS goes out 5 seconds after PLAY; exceptions are printed and
     * the loop keeps going until closed.
     */
    private void startKeepAlive() {
        new Thread() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        Thread.sleep(5000);
                        if (!closed)
                            sendKeepAlive();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Written from the keep-alive thread onto the stream the reader thread also writes to; replies
     * arrive mixed with RTP data, and state 2 drops bytes until it sees a '$'.
     */
    private void sendKeepAlive() {
        try {
            String g = "OPTIONS " + mediaUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq()) + "\r\nSession: " + sessionId + "\r\n\r\n";
            socket.getOutputStream().write(g.getBytes());
            socket.getOutputStream().flush();
            DebugLog.debug("get parameter");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the reader thread after its loop ends and before the socket is closed; failures
     * are only printed.
     */
    private void sendTeardown() {
        try {
            String g = "TEARDOWN " + mediaUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq()) + "\r\nSession: " + sessionId + "\r\n\r\n";
            socket.getOutputStream().write(g.getBytes());
            socket.getOutputStream().flush();
            DebugLog.debug("tearDown");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with each chunk read. Fast path: while copying a payload in state 4 with nothing to
     * skip, a chunk that fits both in the rest of the payload and in frameBuffer is copied at
     * once. The strict '<' leaves an exactly full payload or buffer to the loop, which handles
     * completion.
     */
    protected void feedData(byte[] buf, int len) {
        int pos = 0;
        if (parseState == 4 && skipBytes <= 0 && len < remainingBytes && len < frameBuffer.remaining()) {
            frameBuffer.put(buf, 0, len);
            remainingBytes -= len;
            return;
        }

        // Otherwise bytes are handled one per pass, except in state 4, which copies runs; pos++ at
        // the bottom moves on.
        while (pos < len) {
            switch (parseState) {
                case 0: { //find header end
                    headerBuffer.put(buf[pos]);
                    // State 0 adds bytes until the last four equal HEADER_END; the check starts
                    // once more than four bytes are held.
                    if (headerBuffer.position() > 4) {
                        int position = headerBuffer.position();
                        // The four bytes read end at the byte just added, and position is restored
                        // afterwards so appending continues.
                        headerBuffer.position(headerBuffer.position() - 4);
                        byte[] end = new byte[4];
                        headerBuffer.get(end);
                        headerBuffer.position(position);
                        if (end[0] == HEADER_END[0] && end[1] == HEADER_END[1] && end[2] == HEADER_END[2] && end[3] == HEADER_END[3]) {
                            position = headerBuffer.position();
                            headerBuffer.position(0);
                            byte[] header = new byte[position];
                            headerBuffer.get(header, 0, position);
                            // rewind sets position to 0 without clearing, so the next header
                            // overwrites this one.
                            headerBuffer.rewind();

                            String h = new String(header);
                            // On a 401 reply to SETUP, authorization is built from its challenge
                            // and SETUP is sent again; return drops the rest of this chunk. If no
                            // header results, the reply is parsed like any other.
                            if (state == RtspVideoClient.RtspState.SETUP && h.contains("401 Unauthorized")) {
                                authorization = ProtocolUtils.buildAuthHeader(header, "SETUP", mediaUrl, proxy.getConfig().user, proxy.getConfig().password);
                                if (!TextUtils.isEmpty(authorization)) {
                                    //resend setup with authorization
                                    sendSetup();
                                    return;
                                }
                            }

                            remainingBytes = parseResponseHeader(header);
                            DebugLog.debug("header len:" + position + ", sdp length=" + remainingBytes);
                            // A bodiless reply to SETUP that carries a session switches to packet
                            // framing (state 2) and sends PLAY; other bodiless replies leave
                            // parseState at 0.
                            if (remainingBytes == 0) { //SETUP or PLAY
                                if (sessionId != null && state == RtspVideoClient.RtspState.SETUP) {
                                    headerBuffer.rewind();
                                    parseState = 2;
                                    sendPlay();
                                }
                            } else {
                                // A body larger than the buffer, e.g. a 1500-byte SDP, gets a
                                // buffer of exactly that size so state 1 can hold all of it.
                                if (remainingBytes > headerBuffer.capacity()) headerBuffer = ByteBuffer.allocate(remainingBytes);
                                headerBuffer.rewind();
                                parseState = 1;
                            }
                        } else if (headerBuffer.remaining() == 0) {
                            DebugLog.debug("exceed max header:" + new String(headerBuffer.array()));
                            headerBuffer.rewind();
                        }
                    }
                    break;
                }

                // State 1 collects Content-Length bytes, parses them as SDP (which sends SETUP)
                // and goes back to state 0 to read the SETUP reply.
                case 1: { //find header body
                    headerBuffer.put(buf[pos]);
                    if (headerBuffer.position() == remainingBytes) {
                        byte[] body = new byte[remainingBytes];
                        headerBuffer.rewind();
                        headerBuffer.get(body, 0, remainingBytes);
                        parseSdp(body);
                        headerBuffer.rewind();
                        parseState = 0;
                    }
                    break;
                }

                // State 2 drops every byte before a '$', including RTSP replies that arrive after
                // PLAY.
                case 2: { //find $
                    char ch = (char) buf[pos];
                    if (ch == '$') {
                        parseState = 3;
                        remainingBytes = 15; //channel, 2 length bytes and 12 bytes rtp header
                        // headerBuffer is reused from index 0, where parseRtpHeader reads it.
                        headerBuffer.rewind();
                    }
                    break;
                }

                // After 15 bytes, headerBuffer holds the channel at index 0, the length at 1-2 and
                // the RTP header at 3-14.
                case 3: { //read rtp header
                    headerBuffer.put(buf[pos]);
                    remainingBytes--;
                    if (remainingBytes == 0) {
                        parseState = 4;
                        parseRtpHeader();
                    }
                    break;
                }

                // State 4 drops any bytes counted by skipBytes one at a time, then copies as much
                // payload as the chunk, the packet and frameBuffer allow.
                case 4: { //read audio payload data
                    if (skipBytes > 0) {
                        skipBytes--;
                        remainingBytes--;
                    } else {
                        int avil = Math.min(Math.min(len - pos, remainingBytes), frameBuffer.remaining());
                        frameBuffer.put(buf, pos, avil);
                        remainingBytes -= avil;
                        // One less because the loop's pos++ adds the last byte; e.g. 100 bytes
                        // copied from pos 10 give pos 109, then 110.
                        pos += avil - 1;
                    }

                    if (remainingBytes == 0) {
                        // An AAC payload starts with four header bytes that are stripped, moving
                        // the rest to the start of frameBuffer to decode as one frame. For bytes
                        // 00 10 0B 58, h_len is 16 and d_len is (0x0B<<5)|(0x58>>3) = 352|11 =
                        // 363; both are only logged.
                        if (codec == ICameraProxy.SupportedCodec.AAC) {
                            //strip the AU headers length and the AU header
                            int pktLen = frameBuffer.position();
                            if (pktLen > 4) {
                                byte[] buffer = new byte[pktLen];
                                frameBuffer.position(0);
                                frameBuffer.get(buffer);
                                int h_len = (buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF);
                                int d_len = ((buffer[2] & 0xFF) << 5 | (buffer[3] & 0xFF) >> 3);
                                DebugLog.debug("h_len " + h_len + ", d_len " + d_len);
                                frameBuffer.rewind();
                                frameBuffer.put(buffer, 4, pktLen - 4);
                                decodeFrame();
                            }
                            // Returns to position 0 for the next packet; AAC payloads of four
                            // bytes or fewer are dropped.
                            frameBuffer.rewind();
                        }
                        // For G.711 and G.726, frameBuffer keeps filling across packets and is
                        // decoded only when full, so frames are cut at fixed sizes no matter where
                        // packets end.
                        parseState = 2;
                    }

                    if (frameBuffer.remaining() == 0) {
                        decodeFrame();
                        frameBuffer.rewind();
                    }
                    break;
                }

                // State 5 drops the remainingBytes bytes of a packet whose payload type differs
                // from audioPayloadType, then looks for the next '$'.
                case 5: { //skip packets of other payload types
                    if (skipBytes > 0) {
                        skipBytes--;
                    }
                    remainingBytes--;
                    if (remainingBytes == 0) {
                        parseState = 2;
                    }
                    break;
                }
            }
            pos++;
        }
    }

    /**
     * remainingBytes becomes the packet length minus the 12-byte fixed RTP header, e.g. length
     * bytes 0x00 0xAC give 172 - 12 = 160.
     */
    @Override
    protected void parseRtpHeader() {
        byte[] buffer = headerBuffer.array();
        //len
        remainingBytes = ((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF);
        remainingBytes -= 12; //12 bytes rtp header

        DebugLog.debug("rtp len:" + remainingBytes);

        // Index 4 is the RTP header's second byte; masking off the top marker bit turns 0xE1 into
        // 97.
        payloadType = (byte) ((buffer[4] & 0xFF) & 0x7F);
        DebugLog.debug("type=" + payloadType);
        if (audioPayloadType != payloadType) {
            parseState = 5;
            skipBytes = remainingBytes;
            return;
        }
    }

    /**
     * Runs the network side on its own thread: connects, sends DESCRIBE, then feeds each read into
     * feedData until closed is set, the server closes, or an exception occurs.
     */
    @Override
    protected void startReaderThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mediaUrl = proxy.getAudioUrl();
                    uri = new URI(mediaUrl);
                    socket = new Socket(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 554);

                    socket.getOutputStream().write(("DESCRIBE " + mediaUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq()) + "\r\n\r\n").getBytes());
                    socket.getOutputStream().flush();
                    // Only the first reply goes through buildAuthHeader; when that yields a
                    // header, DESCRIBE is repeated with it and the reply to the repeat replaces
                    // the first in the buffer.
                    boolean initAuth = true;
                    // 4096-byte read buffer shared by the authorization path and feedData.
                    byte[] header = new byte[4096];
                    while (!closed) {
                        try {
                            int len = socket.getInputStream().read(header);
                            if (len < 0) { //connection closed by the server
                                break;
                            }
                            if (initAuth) {
                                initAuth = false;
                                authorization = ProtocolUtils.buildAuthHeader(header, "DESCRIBE", mediaUrl, proxy.getConfig().user, proxy.getConfig().password);
                                DebugLog.debug("digest gen header: " + authorization);
                                if (!TextUtils.isEmpty(authorization)) {
                                    socket.getOutputStream().write(("DESCRIBE " + mediaUrl + " RTSP/1.0\r\nCSeq: " + (nextCSeq())
                                            + "\r\nAuthorization: "
                                            + authorization
                                            + "\r\nAccept: application/sdp\r\n\r\n").getBytes());
                                    socket.getOutputStream().flush();

                                    len = socket.getInputStream().read(header);
                                }
                            }
                            // After PLAY, any read shorter than 500 bytes is tried as a challenge
                            // to PLAY; if a header results, PLAY is resent and the chunk is not
                            // fed, otherwise it is fed normally.
                            if (state == RtspVideoClient.RtspState.PLAY && len < 500) { //play auth error
                                authorization = ProtocolUtils.buildAuthHeader(header, "PLAY", mediaUrl, proxy.getConfig().user, proxy.getConfig().password);
                                if (!TextUtils.isEmpty(authorization)) {
                                    //restart play
                                    sendPlay();
                                    continue;
                                }
                            }
                            feedData(header, len);
                        } catch (Exception e) {
                            DebugLog.error(e.getMessage(), e);
                            break;
                        }
                    }
                    // On leaving the loop, TEARDOWN is sent before the socket is closed.
                    if (socket != null) {
                        sendTeardown();
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.error(e.getMessage(), e);

                    // On a setup failure, such as a bad URL or a refused connection,
                    // decodedSamples is cleared and threads waiting on lock are woken so they see
                    // null.
                    synchronized (lock) {
                        decodedSamples = null;
                        lock.notifyAll();
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the current value, then increments it; it is not synchronized although the reader
     * and keep-alive threads both call it.
     */
    protected int nextCSeq() {
        return cseq++;
    }
}
