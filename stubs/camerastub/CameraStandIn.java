/*
 * CameraStandIn: a stand-in for an IP camera device. The machines the app is developed and tested
 * on have no IP cameras, so this program plays one on 127.0.0.1: the app adds a camera with host
 * 127.0.0.1 and this port (also as RTSP port), and its own stream, audio and PTZ code talks to it
 * over real sockets.
 *
 * One listener; each connection is sniffed from its first bytes:
 *  - HTTP (GET/POST/...): registered paths serve an endless MJPEG stream, single JPEGs, an endless
 *    WAV (PCM sine), endless multipart G.711/PCM audio parts, raw Annex-B H.264 or a fixed text;
 *    any other request (PTZ, settings) gets "200 OK" text/plain "OK" and Connection: close.
 *  - RTSP (OPTIONS/DESCRIBE/SETUP/PLAY/...): SDP with H.264 video (trackID=0) and PCMU audio
 *    (trackID=1), then '$'-interleaved RTP over the same TCP connection. H.264 is encoded live by
 *    JCodec's H264Encoder from the frames drawn here. On a talk path (serveTalk) PLAY sends no RTP and
 *    the client's first audio packet is logged in hex; an HTTP GET of that path gets G.711 multipart.
 *  - anything else: the first bytes are logged in hex and the connection is closed.
 * Frames are drawn here (moving square + frame counter), so consecutive frames differ. Basic or
 * Digest credentials can be demanded. Streaming responses are never closed by the stand-in; they end
 * when the client goes or stop() is called. Every request is logged (requests()) and printed.
 */
package camerastub;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
    public static final String REALM = "CameraStandIn";
    private static final Pattern UUID_RE =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern AUTH_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final List<String> RTSP_METHODS = List.of("OPTIONS", "DESCRIBE", "SETUP", "PLAY", "PAUSE",
            "TEARDOWN", "GET_PARAMETER", "SET_PARAMETER", "ANNOUNCE", "RECORD", "REDIRECT");
    private static final List<String> HTTP_METHODS = List.of("GET", "POST", "HEAD", "PUT", "DELETE");
    private static final int RTP_MAX_PAYLOAD = 1400;
    private static final SecureRandom RANDOM = new SecureRandom();

    enum Kind { MJPEG, JPEG, WAV, AUDIO_MULTIPART, H264, TEXT, TALK }

    /** A registered path: pattern is normalized (path+query, UUIDs masked); prefix if it ended in '*'. */
    static final class Route {
        final Kind kind; final String pattern; final boolean prefix; final int rate; final String text;
        Route(Kind kind, String raw, int rate, String text) {
            String p = normalize(raw);
            this.prefix = p.endsWith("*");
            this.pattern = prefix ? p.substring(0, p.length() - 1) : p;
            this.kind = kind; this.rate = rate; this.text = text;
        }
    }

    private final int requestedPort;
    private volatile ServerSocket server;
    private volatile boolean running;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger snapshotCounter = new AtomicInteger();
    private final AtomicInteger connCounter = new AtomicInteger();
    private final AtomicBoolean resetNextAudio = new AtomicBoolean();
    private volatile int authMode; // 0 none, 1 Basic, 2 Digest
    private volatile String authUser, authPass;
    private volatile boolean prefixMatch, still, quiet;
    private volatile int width = 320, height = 240, fps = 10, jpegFiller;

    public CameraStandIn(int port) {
        this.requestedPort = port;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    // ------------------------------------------------------------------ configuration

    /** Endless multipart/x-mixed-replace MJPEG at about fps frames/s. A trailing '*' = prefix match. */
    public CameraStandIn serveMjpeg(String pathAndQuery) { return add(Kind.MJPEG, pathAndQuery, 0, null); }
    /** One freshly drawn JPEG per request, exact Content-Length, about 50 ms throttle. */
    public CameraStandIn serveJpeg(String pathAndQuery) { return add(Kind.JPEG, pathAndQuery, 0, null); }
    /** 44-byte WAV header + endless 16-bit LE mono PCM sine at 16000 Hz. */
    public CameraStandIn serveWav(String pathAndQuery) { return serveWav(pathAndQuery, 16000); }
    public CameraStandIn serveWav(String pathAndQuery, int sampleRate) { return add(Kind.WAV, pathAndQuery, sampleRate, null); }
    /** Endless multipart audio, parts "Content-Type: audio/g711u" = 36 filler bytes + 800 bytes of mu-law (100 ms, 8 kHz). */
    public CameraStandIn serveG711Multipart(String pathAndQuery) { return serveAudioMultipart(pathAndQuery, "ulaw"); }
    /** codec: "ulaw" (audio/g711u), "alaw" (audio/g711a) or "pcm" (audio/pcm, 16-bit LE); every part starts with 36 filler bytes. */
    public CameraStandIn serveAudioMultipart(String pathAndQuery, String codec) {
        String c = codec.toLowerCase(Locale.ROOT);
        if (!c.equals("ulaw") && !c.equals("alaw") && !c.equals("pcm")) throw new IllegalArgumentException("codec " + codec);
        return add(Kind.AUDIO_MULTIPART, pathAndQuery, 8000, c);
    }
    /** Raw Annex-B H.264 over HTTP (4-byte start codes only), first body bytes after 100 ms. */
    public CameraStandIn serveH264(String pathAndQuery) { return add(Kind.H264, pathAndQuery, 0, null); }
    /** Talk path (Maygion): RTSP PLAY sends no RTP and the client's first audio packet is logged; HTTP GET gets G.711 multipart. */
    public CameraStandIn serveTalk(String pathAndQuery) { return add(Kind.TALK, pathAndQuery, 0, null); }
    /** A fixed text/plain answer (e.g. Canon "connection_id=1", a login key). */
    public CameraStandIn serveText(String pathAndQuery, String body) { return add(Kind.TEXT, pathAndQuery, 0, body); }
    /** Also match a registered path as a prefix of the request's path+query. */
    public CameraStandIn prefixMatch(boolean on) { prefixMatch = on; return this; }
    public CameraStandIn requireBasic(String user, String pass) { authUser = user; authPass = pass; authMode = 1; return this; }
    public CameraStandIn requireDigest(String user, String pass) { authUser = user; authPass = pass; authMode = 2; return this; }
    public CameraStandIn noAuth() { authMode = 0; return this; }
    /** Filler bytes inserted right after FF D8 of every JPEG (ToshibaIK_WP drops bytes 2..35: use 34). */
    public CameraStandIn jpegFiller(int bytes) { jpegFiller = bytes; return this; }
    /** Frame size (multiples of 16 keep H.264 simple); default 320x240. */
    public CameraStandIn frameSize(int w, int h) { width = w; height = h; return this; }
    public CameraStandIn fps(int framesPerSecond) { fps = Math.max(1, Math.min(50, framesPerSecond)); return this; }
    /** still = true draws the same picture every time (no motion). */
    public CameraStandIn still(boolean on) { still = on; return this; }
    /** quiet = true stops printing requests to stdout (they are still logged). */
    public CameraStandIn quiet(boolean on) { quiet = on; return this; }
    /** The next multipart audio stream is reset (TCP RST) after about a second, as a dropped network does; later ones are not. */
    public CameraStandIn resetNextAudio() { resetNextAudio.set(true); return this; }

    private CameraStandIn add(Kind k, String path, int rate, String text) { routes.add(new Route(k, path, rate, text)); return this; }

    public List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }
    public void clearRequests() { log.clear(); }

    /** Waits until a logged request contains the given text; true if one did within the time. */
    public boolean awaitRequest(String contains, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String r : requests()) if (r.contains(contains)) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public int getPort() { ServerSocket s = server; return s == null ? requestedPort : s.getLocalPort(); }

    // ------------------------------------------------------------------ lifecycle

    public synchronized CameraStandIn start() throws IOException {
        if (running) return this;
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        server = ss;
        running = true;
        daemon("standin-accept-" + ss.getLocalPort(), () -> {
            while (running) {
                try {
                    Socket s = ss.accept();
                    sockets.add(s);
                    if (!running) { closeQuietly(s); break; }
                    daemon("standin-conn-" + connCounter.incrementAndGet(), () -> serve(s));
                } catch (IOException e) {
                    if (running) print("accept failed: " + e);
                }
            }
        });
        return this;
    }

    public synchronized void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) closeQuietly(s);
        sockets.clear();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    private void record(String entry) {
        log.add(entry);
        if (!quiet) print(entry.replace("\n", "\n    "));
    }

    private void print(String s) { System.out.println("[camera-stand-in:" + getPort() + "] " + s); }

    // ------------------------------------------------------------------ connection sniffing

    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 65536);
            OutputStream out = s.getOutputStream();
            in.mark(64);
            StringBuilder token = new StringBuilder();
            int c = in.read();
            if (c < 0) return; // connected and closed without a byte (port probe)
            while (c >= 'A' && c <= 'Z' || c == '_') { token.append((char) c); if (token.length() > 16) break; c = in.read(); }
            in.reset();
            String method = token.toString();
            if (c == ' ' && (HTTP_METHODS.contains(method) || RTSP_METHODS.contains(method))) {
                String head = readHead(in);
                if (head == null) return;
                String first = head.substring(0, head.indexOf("\r\n"));
                if (first.endsWith("RTSP/1.0") || first.contains(" RTSP/")) new RtspSession(s, in, out).run(head);
                else handleHttp(s, in, out, head);
            } else {
                logBinary(s, in);
            }
        } catch (IOException e) {
            // client went away
        } catch (RuntimeException e) {
            print("connection error: " + e);
        } finally {
            closeQuietly(s);
            sockets.remove(s);
        }
    }

    private void logBinary(Socket s, InputStream in) throws IOException {
        s.setSoTimeout(300);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try {
            for (int c; got.size() < 256 && (c = in.read()) >= 0; ) got.write(c);
        } catch (SocketTimeoutException ignored) { }
        record("BINARY (unknown protocol, closed) " + hex(got.toByteArray(), 256));
    }

    /** Reads up to and including CRLFCRLF; returns it as ISO-8859-1, or null at EOF. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(512);
        int c, state = 0;
        while ((c = in.read()) != -1) {
            b.write(c);
            state = (c == '\r') ? (state == 2 ? 3 : 1) : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) return b.toString(StandardCharsets.ISO_8859_1);
            if (b.size() > 65536) throw new IOException("header too long");
        }
        return null;
    }

    private static Map<String, String> headers(String head) {
        Map<String, String> h = new LinkedHashMap<>();
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) h.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        return h;
    }

    /** Body by Content-Length or chunked transfer coding; at most 4 MB kept. */
    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            for (String line; (line = readLine(in)) != null; ) {
                int len = Integer.parseInt(line.split(";")[0].trim(), 16);
                if (len == 0) { while ((line = readLine(in)) != null && !line.isEmpty()) { } break; } // trailers
                copy(in, b, len);
                readLine(in);
            }
        } else if (h.containsKey("content-length")) {
            copy(in, b, Integer.parseInt(h.get("content-length").trim()));
        }
        return b.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return null; if (c != '\r') line.append((char) c); }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream b, int len) throws IOException {
        byte[] buf = new byte[8192];
        while (len > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, len));
            if (r < 0) throw new IOException("EOF in body");
            if (b.size() < (4 << 20)) b.write(buf, 0, r);
            len -= r;
        }
    }

    private static String describeBody(byte[] body) {
        if (body.length == 0) return "";
        for (byte x : body) if ((x < 32 || x > 126) && x != '\r' && x != '\n' && x != '\t') return "\n\n" + hex(body, 512);
        return "\n\n" + new String(body, StandardCharsets.ISO_8859_1);
    }

    private static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(b.length, max); i++) sb.append(String.format("%02x ", b[i] & 0xff));
        if (b.length > max) sb.append("... ");
        return sb.append("(").append(b.length).append(" bytes)").toString();
    }

    // ------------------------------------------------------------------ matching and auth

    /** Path+query of a request target or URL: scheme/authority stripped, %XX decoded, UUIDs masked. */
    static String normalize(String target) {
        String t = target.trim();
        int scheme = t.indexOf("://");
        if (scheme > 0 && scheme < 10) {
            int slash = t.indexOf('/', scheme + 3);
            t = slash < 0 ? "/" : t.substring(slash);
        }
        if (!t.startsWith("/") && !t.startsWith("*")) t = "/" + t;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '%' && i + 2 < t.length() && isHex(t.charAt(i + 1)) && isHex(t.charAt(i + 2))) {
                sb.append((char) Integer.parseInt(t.substring(i + 1, i + 3), 16));
                i += 2;
            } else sb.append(c);
        }
        return UUID_RE.matcher(sb).replaceAll("{uuid}");
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    private Route match(String target) {
        String t = normalize(target);
        for (Route r : routes) if (t.equals(r.pattern)) return r;
        for (Route r : routes) if ((r.prefix || prefixMatch) && t.startsWith(r.pattern)) return r;
        return null;
    }

    /** Checks an Authorization header value for method; uri is taken from the Digest parameters. */
    private boolean authorized(String method, String authorization) {
        if (authMode == 0) return true;
        if (authorization == null) return false;
        if (authMode == 1) {
            if (!authorization.regionMatches(true, 0, "Basic ", 0, 6)) return false;
            try {
                String up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                return up.equals(authUser + ":" + authPass);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        if (!authorization.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = AUTH_PARAM.matcher(authorization.substring(7));
        while (m.find()) p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
        String nonce = p.get("nonce"), resp = p.get("response"), uri = p.get("uri");
        // The uri parameter is hashed as sent, without comparing it to the request target, and a
        // nonce stays valid for any number of uses because nc is never checked. HTTP Digest
        // servers normally tie the uri to the request and can reject stale or replayed nonces.
        if (!authUser.equals(p.get("username")) || !REALM.equals(p.get("realm")) || nonce == null || resp == null
                || uri == null || !nonces.contains(nonce)) return false;
        String ha1 = md5(authUser + ":" + REALM + ":" + authPass), ha2 = md5(method + ":" + uri);
        String qop = p.get("qop");
        String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(resp);
    }

    private String challenge(boolean qop) {
        if (authMode == 1) return "Basic realm=\"" + REALM + "\"";
        byte[] n = new byte[16];
        RANDOM.nextBytes(n);
        String nonce = HexFormat.of().formatHex(n);
        if (nonces.size() > 10000) nonces.clear();
        nonces.add(nonce);
        return "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"" + (qop ? ", qop=\"auth\"" : "");
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handleHttp(Socket s, InputStream in, OutputStream out, String head) throws IOException {
        Map<String, String> h = headers(head);
        if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
        byte[] body = readBody(in, h);
        String[] rl = head.substring(0, head.indexOf("\r\n")).split(" ");
        String method = rl[0], target = rl.length > 1 ? rl[1] : "/";
        record(head.trim().replace("\r\n", "\n") + describeBody(body));
        if (!authorized(method, h.get("authorization"))) {
            simple(s, in, out, "401 Unauthorized", "WWW-Authenticate: " + challenge(true) + "\r\n", "text/plain", "Unauthorized");
            return;
        }
        Route r = match(target);
        if (r == null) { simple(s, in, out, "200 OK", "", "text/plain", "OK"); return; }
        switch (r.kind) {
            case TEXT: simple(s, in, out, "200 OK", "", "text/plain", r.text); return;
            case JPEG:
                sleep(50);
                byte[] jpg = jpeg(new Scene(width, height).draw(still ? 0 : snapshotCounter.incrementAndGet()));
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length
                        + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!"HEAD".equals(method)) out.write(jpg);
                finish(s, in, out);
                return;
            case MJPEG: streamMjpeg(out); return;
            case WAV: streamWav(out, r.rate); return;
            case AUDIO_MULTIPART:
                if (resetNextAudio.getAndSet(false)) daemon("standin-reset", () -> { sleep(1000); try { s.setSoLinger(true, 0); } catch (IOException ignored) { } closeQuietly(s); });
                streamAudioParts(out, r.text); return;
            case TALK: streamAudioParts(out, "ulaw"); return;
            case H264: streamH264(out); return;
        }
    }

    /** A complete response with Content-Length, then a graceful close. */
    private void simple(Socket s, InputStream in, OutputStream out, String status, String extra, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Every HTTP answer here says Connection: close and the socket is closed after that one
        // request, so a client can never reuse a connection. HTTP/1.1 keeps connections open by
        // default.
        out.write(("HTTP/1.1 " + status + "\r\n" + extra + "Content-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        finish(s, in, out);
    }

    /** Half-close, drain what the client still sends (avoids a reset), then close. */
    private static void finish(Socket s, InputStream in, OutputStream out) throws IOException {
        out.flush();
        s.shutdownOutput();
        s.setSoTimeout(1000);
        try {
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + 2000;
            while (in.read(buf) >= 0 && System.currentTimeMillis() < end) { }
        } catch (IOException ignored) { }
    }

    private static String streamHead(String contentType, String extra) {
        return "HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\n" + extra
                + "Cache-Control: no-cache\r\nPragma: no-cache\r\nConnection: close\r\n\r\n";
    }

    /** Fixed-rate pacing; after a stall (slow client) it starts afresh instead of bursting. */
    private final class Pacer {
        final long period; long next = System.nanoTime();
        Pacer(long periodNanos) { period = periodNanos; }
        boolean await() {
            long now = System.nanoTime();
            if (next > now) sleep((next - now) / 1_000_000L);
            else if (now - next > 5 * period) next = now;
            next += period;
            return running;
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(Math.max(0, ms)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void streamMjpeg(OutputStream out) throws IOException {
        String boundary = "standinframe";
        out.write(streamHead("multipart/x-mixed-replace; boundary=" + boundary, "").getBytes(StandardCharsets.ISO_8859_1));
        Scene scene = new Scene(width, height);
        Pacer pacer = new Pacer(1_000_000_000L / fps);
        for (int n = 0; pacer.await(); n++) {
            byte[] jpg = jpeg(scene.draw(still ? 0 : n));
            ByteArrayOutputStream part = new ByteArrayOutputStream(jpg.length + 100);
            part.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            part.write(jpg);
            part.write("\r\n".getBytes());
            out.write(part.toByteArray());
            out.flush();
        }
    }

    private void streamWav(OutputStream out, int rate) throws IOException {
        out.write(streamHead("audio/wav", "").getBytes(StandardCharsets.ISO_8859_1));
        ByteBuffer hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF and data sizes are fixed large values because the stream never ends; a WAV file
        // gives the true byte counts.
        hdr.put("RIFF".getBytes()).putInt(0x7FFFFFFF).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(0x7FFFFFDB);
        out.write(hdr.array());
        Tone tone = new Tone(rate);
        for (Pacer pacer = new Pacer(100_000_000L); pacer.await(); ) {
            out.write(tone.pcm16le(rate / 10));
            out.flush();
        }
    }

    /** Multipart audio parts: 36 filler bytes then 100 ms of 8 kHz audio (mu-law, A-law or 16-bit LE PCM). */
    private void streamAudioParts(OutputStream out, String codec) throws IOException {
        String boundary = "standinaudio";
        String type = codec.equals("pcm") ? "audio/pcm" : codec.equals("alaw") ? "audio/g711a" : "audio/g711u";
        String audioCodec = codec.equals("pcm") ? "pcm" : codec.equals("alaw") ? "g.711 a-law" : "g.711 u-law";
        out.write(streamHead("multipart/x-mixed-replace; boundary=" + boundary, "AudioCodec: " + audioCodec + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Tone tone = new Tone(8000);
        for (Pacer pacer = new Pacer(100_000_000L); pacer.await(); ) {
            byte[] data = codec.equals("pcm") ? tone.pcm16le(800) : tone.g711(800, codec.equals("alaw"));
            ByteArrayOutputStream part = new ByteArrayOutputStream(data.length + 120);
            part.write(("--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-Length: " + (36 + data.length) + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            part.write(new byte[36]);
            part.write(data);
            part.write("\r\n".getBytes());
            out.write(part.toByteArray());
            out.flush();
        }
    }

    private void streamH264(OutputStream out) throws IOException {
        out.write(streamHead("video/h264", "").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        sleep(100);
        H264Source src = new H264Source(width, height, fps * 2);
        Pacer pacer = new Pacer(1_000_000_000L / fps);
        for (int n = 0; pacer.await(); n++) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream(8192);
            for (byte[] nal : src.next(still ? 0 : n)) { frame.write(new byte[]{0, 0, 0, 1}); frame.write(nal); }
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    // ------------------------------------------------------------------ RTSP

    private final class RtspSession {
        final Socket socket; final InputStream in; final OutputStream out;
        final Map<Integer, Integer> channels = new ConcurrentHashMap<>(); // track (0 video, 1 audio) -> RTP channel
        final int[] seq = {RANDOM.nextInt(65536), RANDOM.nextInt(65536)};
        final long[] rtpTime = {RANDOM.nextInt() & 0x7FFFFFFFL, RANDOM.nextInt() & 0x7FFFFFFFL};
        final int[] ssrc = {RANDOM.nextInt(), RANDOM.nextInt()};
        String session, baseUrl;
        boolean authed, noticedClientData;
        volatile boolean playing;
        Thread streamer;

        RtspSession(Socket socket, InputStream in, OutputStream out) { this.socket = socket; this.in = in; this.out = out; }

        void run(String firstHead) throws IOException {
            String head = firstHead;
            try {
                while (running) {
                    if (head == null) {
                        int c = in.read();
                        if (c < 0) return;
                        if (c == '$') { skipInterleaved(); continue; }
                        if (c == '\r' || c == '\n') continue;
                        head = readHead(new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) c}), in));
                        if (head == null) return;
                    }
                    Map<String, String> h = headers(head);
                    byte[] body = readBody(in, h);
                    boolean keep = handle(head, h, body);
                    head = null;
                    if (!keep) return;
                }
            } finally {
                playing = false;
            }
        }

        void skipInterleaved() throws IOException {
            int ch = in.read(), len = (in.read() << 8) | in.read();
            if (ch < 0 || len < 0) throw new IOException("EOF");
            if (!noticedClientData) {
                noticedClientData = true;
                byte[] first = in.readNBytes(Math.min(len, 64));
                len -= first.length;
                record("RTSP interleaved data from client on channel " + ch + ", " + (len + first.length) + " bytes: "
                        + hex(first, 64) + " (further packets not logged)");
            }
            while (len > 0) { long k = in.skip(len); if (k <= 0) { if (in.read() < 0) throw new IOException("EOF"); k = 1; } len -= (int) k; }
        }

        /** Handles one request; false ends the connection. */
        boolean handle(String head, Map<String, String> h, byte[] body) throws IOException {
            record(head.trim().replace("\r\n", "\n") + describeBody(body));
            String[] rl = head.substring(0, head.indexOf("\r\n")).trim().split("\\s+");
            String method = rl[0];
            String uri = rl.length >= 3 ? rl[1] : null; // "OPTIONS RTSP/1.0" keep-alive has no URI
            String cseq = h.getOrDefault("cseq", "0");
            String auth = h.get("authorization");
            // A request carrying Authorization is always checked; one without it passes only on a
            // connection that has already authenticated (keep-alives, TEARDOWN, the video client's SETUP/PLAY).
            if (authMode != 0) {
                boolean ok = auth != null ? authorized(method, auth) : authed;
                if (!ok) {
                    reply("401 Unauthorized", cseq, "WWW-Authenticate: " + challenge(false) + "\r\n", null);
                    return true;
                }
                authed = true;
            }
            String sessionHdr = h.get("session");
            String sid = sessionHdr == null ? null : sessionHdr.split(";")[0].trim();
            switch (method) {
                case "OPTIONS":
                    reply("200 OK", cseq, (session != null && uri == null ? "Session: " + session + "\r\n" : "")
                            + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER\r\n", null);
                    return true;
                case "DESCRIBE": {
                    if (uri == null) { reply("400 Bad Request", cseq, "", null); return true; }
                    baseUrl = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
                    byte[] sdp = sdp().getBytes(StandardCharsets.ISO_8859_1);
                    reply("200 OK", cseq, "Content-Base: " + baseUrl + "/\r\nContent-Type: application/sdp\r\n", sdp);
                    return true;
                }
                case "SETUP": {
                    if (session != null && sid != null && !sid.equals(session)) { reply("454 Session Not Found", cseq, "", null); return true; }
                    String transport = h.getOrDefault("transport", "");
                    Matcher m = Pattern.compile("interleaved=(\\d+)(?:-(\\d+))?").matcher(transport);
                    // Only RTP interleaved over the RTSP TCP connection is accepted, and any other
                    // transport gets 461. RTSP also lets a client ask for RTP over UDP, which this
                    // class never serves.
                    if (!transport.toUpperCase(Locale.ROOT).contains("TCP") || !m.find()) {
                        reply("461 Unsupported Transport", cseq, "", null);
                        return true;
                    }
                    int a = Integer.parseInt(m.group(1)), b = m.group(2) != null ? Integer.parseInt(m.group(2)) : a + 1;
                    int track = uri != null && uri.contains("trackID=1") ? 1 : 0;
                    channels.put(track, a);
                    if (session == null) session = String.valueOf(10000000 + RANDOM.nextInt(89999999));
                    if (baseUrl == null && uri != null) baseUrl = uri.replaceAll("/trackID=\\d+$", "");
                    // The 60 s timeout is announced but never enforced, so a session that sends no
                    // keep-alive is not dropped. RTSP servers may end a session once its timeout
                    // passes without a request.
                    reply("200 OK", cseq, "Session: " + session + ";timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved=" + a + "-" + b
                            + ";ssrc=" + String.format("%08X", ssrc[track]) + "\r\n", null);
                    return true;
                }
                case "PLAY": {
                    if (session == null || channels.isEmpty()) { reply("455 Method Not Valid in This State", cseq, "", null); return true; }
                    if (sid != null && !sid.equals(session)) { reply("454 Session Not Found", cseq, "", null); return true; }
                    StringBuilder info = new StringBuilder();
                    for (Map.Entry<Integer, Integer> e : channels.entrySet()) {
                        info.append(info.length() == 0 ? "" : ",").append("url=").append(baseUrl).append("/trackID=").append(e.getKey())
                                .append(";seq=").append(seq[e.getKey()]).append(";rtptime=").append(rtpTime[e.getKey()]);
                    }
                    String rtpInfo = info.indexOf("$") < 0 ? "RTP-Info: " + info + "\r\n" : "";
                    synchronized (out) {
                        // Any Range or Scale header in the PLAY request is ignored; playback
                        // always starts live and is reported as npt=0.000-.
                        reply("200 OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n" + rtpInfo, null);
                        Route r = baseUrl == null ? null : match(baseUrl);
                        if (r == null || r.kind != Kind.TALK) startStreaming();
                    }
                    return true;
                }
                case "PAUSE":
                    playing = false;
                    reply("200 OK", cseq, "Session: " + session + "\r\n", null);
                    return true;
                case "TEARDOWN":
                    playing = false;
                    reply("200 OK", cseq, session != null ? "Session: " + session + "\r\n" : "", null);
                    return false;
                case "GET_PARAMETER":
                case "SET_PARAMETER": {
                    String text = new String(body, StandardCharsets.ISO_8859_1);
                    byte[] answer = null;
                    if (text.contains("cmd=")) { // talk control (cmd=startspeak / cmd=stopspeak)
                        if (text.contains("startspeak")) playing = false; // the talk socket must not carry RTP
                        answer = (text.trim() + "\r\nerror=0\r\n").getBytes(StandardCharsets.ISO_8859_1);
                    }
                    reply("200 OK", cseq, (session != null ? "Session: " + session + "\r\n" : "")
                            + (answer != null ? "Content-Type: text/parameters\r\n" : ""), answer);
                    return true;
                }
                default:
                    // ANNOUNCE, RECORD and REDIRECT are recognized when the connection is sniffed,
                    // but here they get 501, so recording to this class is not possible.
                    reply("501 Not Implemented", cseq, "", null);
                    return true;
            }
        }

        void reply(String status, String cseq, String extra, byte[] body) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: " + REALM + "\r\n" + extra
                    + (body != null ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) b.write(body);
            synchronized (out) { out.write(b.toByteArray()); out.flush(); }
        }

        void startStreaming() {
            if (playing) return;
            playing = true;
            if (streamer != null && streamer.isAlive()) return; // a paused streamer picks up again
            streamer = new Thread(this::stream, "standin-rtp-" + socket.getPort());
            streamer.setDaemon(true);
            streamer.start();
        }

        /** 20 ms ticks: a PCMU packet each tick (audio track), a video frame every 50/fps ticks. */
        void stream() {
            H264Source video = null;
            Tone tone = new Tone(8000);
            // Only RTP packets are sent, on the lower interleaved channel. Nothing ever goes out
            // on the second channel granted at SETUP, whereas RTP senders normally send RTCP
            // sender reports there.
            int everyTicks = Math.max(1, 50 / fps), frame = 0;
            Pacer pacer = new Pacer(20_000_000L);
            try {
                for (long tick = 0; pacer.await() && !socket.isClosed(); tick++) {
                    if (!playing) { tick = -1; continue; } // paused, or talk mode: no RTP
                    Integer ach = channels.get(1), vch = channels.get(0);
                    if (ach != null) {
                        sendRtp(ach, 1, 0, tone.g711(160, false), 0, 160, tick == 0);
                        rtpTime[1] += 160;
                    }
                    if (vch != null && tick % everyTicks == 0) {
                        if (video == null) video = new H264Source(width, height, fps * 2);
                        List<byte[]> nals = video.next(still ? 0 : frame++);
                        for (int i = 0; i < nals.size(); i++) sendNal(vch, nals.get(i), i == nals.size() - 1);
                        rtpTime[0] += 90000L / fps;
                    }
                }
            } catch (IOException e) {
                playing = false; // client went away
            }
        }

        /** Single NAL unit packet, or FU-A fragments when larger than RTP_MAX_PAYLOAD. */
        void sendNal(int ch, byte[] nal, boolean lastOfFrame) throws IOException {
            if (nal.length <= RTP_MAX_PAYLOAD) { sendRtp(ch, 0, 96, nal, 0, nal.length, lastOfFrame); return; }
            int indicator = (nal[0] & 0xE0) | 28, type = nal[0] & 0x1F;
            for (int pos = 1; pos < nal.length; ) {
                int n = Math.min(RTP_MAX_PAYLOAD - 2, nal.length - pos);
                boolean first = pos == 1, end = pos + n == nal.length;
                byte[] p = new byte[n + 2];
                p[0] = (byte) indicator;
                p[1] = (byte) ((first ? 0x80 : 0) | (end ? 0x40 : 0) | type);
                System.arraycopy(nal, pos, p, 2, n);
                sendRtp(ch, 0, 96, p, 0, p.length, lastOfFrame && end);
                pos += n;
            }
        }

        void sendRtp(int ch, int track, int pt, byte[] payload, int off, int len, boolean marker) throws IOException {
            byte[] pkt = new byte[16 + len];
            int rtpLen = 12 + len, s = seq[track]++ & 0xFFFF;
            long ts = rtpTime[track];
            pkt[0] = '$'; pkt[1] = (byte) ch; pkt[2] = (byte) (rtpLen >> 8); pkt[3] = (byte) rtpLen;
            pkt[4] = (byte) 0x80; pkt[5] = (byte) ((marker ? 0x80 : 0) | pt);
            pkt[6] = (byte) (s >> 8); pkt[7] = (byte) s;
            for (int i = 0; i < 4; i++) {
                pkt[8 + i] = (byte) (ts >> (24 - 8 * i));
                pkt[12 + i] = (byte) (ssrc[track] >> (24 - 8 * i));
            }
            System.arraycopy(payload, off, pkt, 16, len);
            synchronized (out) { out.write(pkt); }
        }
    }

    private String sdp() {
        byte[][] ps = H264Source.parameterSets(width, height);
        Base64.Encoder b64 = Base64.getEncoder();
        String profile = String.format("%02X%02X%02X", ps[0][1] & 0xff, ps[0][2] & 0xff, ps[0][3] & 0xff);
        return "v=0\r\n"
                + "o=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=" + REALM + "\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "t=0 0\r\n"
                + "a=control:*\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;profile-level-id=" + profile + ";sprop-parameter-sets="
                + b64.encodeToString(ps[0]) + "," + b64.encodeToString(ps[1]) + "\r\n"
                + "a=control:trackID=0\r\n"
                + "m=audio 0 RTP/AVP 0\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=control:trackID=1\r\n";
    }

    // ------------------------------------------------------------------ pictures and sound

    /** Draws frame n: a static backdrop, a bouncing square and a 7-segment frame counter. */
    static final class Scene {
        private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        final int w, h;
        final BufferedImage img;

        Scene(int w, int h) { this.w = w; this.h = h; img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); }

        BufferedImage draw(int n) {
            Graphics2D g = img.createGraphics();
            try {
                g.setColor(new Color(40, 60, 90));
                g.fillRect(0, 0, w, h);
                for (int x = 0; x < w; x += 32) {
                    g.setColor((x / 32) % 2 == 0 ? new Color(70, 110, 70) : new Color(50, 90, 50));
                    g.fillRect(x, h - h / 6, 32, h / 6);
                }
                int size = Math.max(16, h / 4);
                int x = bounce(n * 9, w - size), y = bounce(n * 5 + h / 3, h - size);
                g.setColor(new Color(250, 200, 40));
                g.fillRect(x, y, size, size);
                g.setColor(new Color(200, 40, 40));
                g.fillRect(x + size / 4, y + size / 4, size / 2, size / 2);
                String digits = String.format("%06d", Math.abs(n) % 1000000);
                g.setColor(Color.BLACK);
                g.fillRect(2, 2, digits.length() * 14 + 6, 26);
                g.setColor(Color.WHITE);
                for (int i = 0; i < digits.length(); i++) digit(g, digits.charAt(i) - '0', 6 + i * 14, 6, 10, 18, 2);
            } finally {
                g.dispose();
            }
            return img;
        }

        private static void digit(Graphics2D g, int d, int x, int y, int dw, int dh, int t) {
            int s = SEGMENTS[d], half = dh / 2;
            if ((s & 1) != 0) g.fillRect(x, y, dw, t);
            if ((s & 2) != 0) g.fillRect(x + dw - t, y, t, half);
            if ((s & 4) != 0) g.fillRect(x + dw - t, y + half, t, half);
            if ((s & 8) != 0) g.fillRect(x, y + dh - t, dw, t);
            if ((s & 16) != 0) g.fillRect(x, y + half, t, half);
            if ((s & 32) != 0) g.fillRect(x, y, t, half);
            if ((s & 64) != 0) g.fillRect(x, y + half - t / 2, dw, t);
        }

        static int bounce(int v, int max) {
            if (max <= 0) return 0;
            int p = v % (2 * max);
            return p <= max ? p : 2 * max - p;
        }
    }

    /** Baseline JPEG via ImageIO (JFIF, no EXIF thumbnail), with jpegFiller bytes after FF D8. */
    private byte[] jpeg(BufferedImage img) throws IOException {
        ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bo = new ByteArrayOutputStream(32768);
        try (ImageOutputStream io = ImageIO.createImageOutputStream(bo)) {
            ImageWriteParam p = wr.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(0.8f);
            wr.setOutput(io);
            wr.write(null, new IIOImage(img, null, null), p);
        } finally {
            wr.dispose();
        }
        byte[] j = bo.toByteArray();
        int fill = jpegFiller;
        if (fill <= 0) return j;
        byte[] f = new byte[j.length + fill];
        f[0] = j[0]; f[1] = j[1];
        System.arraycopy(j, 2, f, 2 + fill, j.length - 2);
        return f;
    }

    /** Live H.264: draws frame n, converts it to YUV420 and encodes it with JCodec; returns its NAL units. */
    static final class H264Source {
        private static final Map<String, byte[][]> PARAMS = new ConcurrentHashMap<>();
        final Scene scene;
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        final Picture pic;
        final ByteBuffer buf;
        final int[] rgb;

        H264Source(int w, int h, int keyInterval) {
            scene = new Scene(w, h);
            pic = Picture.create(w, h, ColorSpace.YUV420J);
            encoder.setKeyInterval(keyInterval);
            buf = ByteBuffer.allocate(Math.max(encoder.estimateBufferSize(pic), w * h * 3));
            rgb = new int[w * h];
        }

        /** SPS and PPS (without start codes) for this size, taken from a first encoded frame. */
        static byte[][] parameterSets(int w, int h) {
            return PARAMS.computeIfAbsent(w + "x" + h, k -> {
                byte[][] ps = new byte[2][];
                for (byte[] nal : new H264Source(w, h, 25).next(0)) {
                    if ((nal[0] & 0x1F) == 7) ps[0] = nal;
                    if ((nal[0] & 0x1F) == 8) ps[1] = nal;
                }
                return ps;
            });
        }

        List<byte[]> next(int n) {
            BufferedImage img = scene.draw(n);
            int w = scene.w, h = scene.h, cw = w / 2;
            img.getRGB(0, 0, w, h, rgb, 0, w);
            byte[] yp = pic.getPlaneData(0), up = pic.getPlaneData(1), vp = pic.getPlaneData(2);
            for (int i = 0; i < rgb.length; i++) {
                int c = rgb[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                yp[i] = (byte) (clamp((299 * r + 587 * g + 114 * b) / 1000) - 128);
            }
            for (int y = 0; y < h / 2; y++) {
                for (int x = 0; x < cw; x++) {
                    int r = 0, g = 0, b = 0;
                    for (int k = 0; k < 4; k++) {
                        int c = rgb[(2 * y + k / 2) * w + 2 * x + k % 2];
                        r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
                    }
                    r /= 4; g /= 4; b /= 4;
                    up[y * cw + x] = (byte) (clamp(128 + (-168736 * r - 331264 * g + 500000 * b) / 1000000) - 128);
                    vp[y * cw + x] = (byte) (clamp(128 + (500000 * r - 418688 * g - 81312 * b) / 1000000) - 128);
                }
            }
            buf.clear();
            ByteBuffer data = encoder.encodeFrame(pic, buf).getData();
            List<byte[]> out = new ArrayList<>();
            for (ByteBuffer nal : H264Utils.splitFrame(data.duplicate())) {
                byte[] b = new byte[nal.remaining()];
                nal.get(b);
                if (b.length > 0) out.add(b);
            }
            return out;
        }

        private static int clamp(int v) { return v < 0 ? 0 : Math.min(255, v); }
    }

    /** A continuous 440 Hz sine at the given rate, as 16-bit LE PCM or G.711. */
    static final class Tone {
        final int rate;
        long sample;

        Tone(int rate) { this.rate = rate; }

        short nextSample() { return (short) (8000 * Math.sin(2 * Math.PI * 440 * (sample++) / rate)); }

        byte[] pcm16le(int samples) {
            byte[] b = new byte[samples * 2];
            for (int i = 0; i < samples; i++) { short s = nextSample(); b[2 * i] = (byte) s; b[2 * i + 1] = (byte) (s >> 8); }
            return b;
        }

        byte[] g711(int samples, boolean alaw) {
            byte[] b = new byte[samples];
            for (int i = 0; i < samples; i++) b[i] = alaw ? linearToAlaw(nextSample()) : linearToUlaw(nextSample());
            return b;
        }

        static byte linearToUlaw(int pcm) {
            int sign = (pcm >> 8) & 0x80;
            if (sign != 0) pcm = -pcm;
            if (pcm > 32635) pcm = 32635;
            pcm += 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; exponent--, mask >>= 1) { }
            int mantissa = (pcm >> (exponent + 3)) & 0x0F;
            return (byte) ~(sign | (exponent << 4) | mantissa);
        }

        static byte linearToAlaw(int pcm) {
            int mask;
            pcm >>= 3;
            if (pcm >= 0) mask = 0xD5; else { mask = 0x55; pcm = -pcm - 1; }
            int seg = 0;
            while (seg < 8 && pcm > (0x20 << seg) - 1) seg++;
            if (seg >= 8) return (byte) (0x7F ^ mask);
            int aval = seg << 4;
            aval |= seg < 2 ? (pcm >> 1) & 0xF : (pcm >> seg) & 0xF;
            return (byte) (aval ^ mask);
        }
    }

    // ------------------------------------------------------------------ command line

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].startsWith("-")) {
            System.err.println("usage: CameraStandIn <port|0> [--mjpeg PATH]... [--jpeg PATH]... [--wav PATH[@RATE]]...\n"
                    + "       [--g711 PATH]... [--alaw PATH]... [--pcm PATH]... [--h264 PATH]... [--talk PATH]... [--text PATH BODY]...\n"
                    + "       [--basic USER:PASS | --digest USER:PASS] [--prefix] [--filler N] [--size WxH] [--fps N] [--still] [--quiet]\n"
                    + "  PATH is path+query (or a full URL); a trailing '*' matches by prefix; UUIDs are masked.");
            System.exit(2);
        }
        CameraStandIn cam = new CameraStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String opt = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            switch (opt) {
                case "--prefix": cam.prefixMatch(true); continue;
                case "--still": cam.still(true); continue;
                case "--quiet": cam.quiet(true); continue;
                case "--text": if (i + 2 >= args.length) throw new IllegalArgumentException("--text PATH BODY"); cam.serveText(args[++i], args[++i]); continue;
                default:
            }
            if (v == null) throw new IllegalArgumentException("missing value for " + opt);
            i++;
            switch (opt) {
                case "--mjpeg": cam.serveMjpeg(v); break;
                case "--jpeg": cam.serveJpeg(v); break;
                case "--wav": {
                    int at = v.lastIndexOf('@');
                    if (at > 0) cam.serveWav(v.substring(0, at), Integer.parseInt(v.substring(at + 1))); else cam.serveWav(v);
                    break;
                }
                case "--g711": cam.serveG711Multipart(v); break;
                case "--alaw": cam.serveAudioMultipart(v, "alaw"); break;
                case "--pcm": cam.serveAudioMultipart(v, "pcm"); break;
                case "--h264": cam.serveH264(v); break;
                case "--talk": cam.serveTalk(v); break;
                case "--basic": { int c = v.indexOf(':'); cam.requireBasic(v.substring(0, c), v.substring(c + 1)); break; }
                case "--digest": { int c = v.indexOf(':'); cam.requireDigest(v.substring(0, c), v.substring(c + 1)); break; }
                case "--filler": cam.jpegFiller(Integer.parseInt(v)); break;
                case "--size": { String[] wh = v.toLowerCase(Locale.ROOT).split("x"); cam.frameSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])); break; }
                case "--fps": cam.fps(Integer.parseInt(v)); break;
                default: throw new IllegalArgumentException("unknown option " + opt);
            }
        }
        cam.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cam::stop));
        System.out.println("CameraStandIn listening on 127.0.0.1:" + cam.getPort() + " (HTTP and RTSP)");
        while (true) Thread.sleep(60_000);
    }
}
