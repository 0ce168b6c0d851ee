/*
 * Static helpers for camera protocols: endian-aware integer reads and writes, byte-pattern search,
 * MD5 hex digests, and building HTTP/RTSP Basic and Digest Authorization values from a server
 * challenge. It also has a hex dump, array concatenation, fixed-width string padding and a
 * linear-interpolating resampler for 16-bit little-endian PCM. buildAuthHeader stores the digest
 * header prefix, nonce and HA1 in static fields. buildCachedDigest reads those fields back, so it
 * gives usable output only after a digest challenge has passed through buildAuthHeader. These
 * fields are shared by every caller.
 */
package com.cybevel.ipcamera.stream;

import android.text.TextUtils;
import android.util.Base64;

import com.cybevel.ipcamera.DebugLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.UUID;

public abstract class ProtocolUtils {

    /**
     * Reads 4 bytes at offset and throws if fewer remain. Example: 01 00 00 00 gives 1.
     */
    public static int readLittleEndianInt(byte[] buf, int offset) {
        byte[] b = new byte[4];
        System.arraycopy(buf, offset, b, 0, b.length);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Same bytes in the opposite order: 01 00 00 00 gives 16777216.
     */
    public static int readBigEndianInt(byte[] buf, int offset) {
        byte[] b = new byte[4];
        System.arraycopy(buf, offset, b, 0, b.length);
        return ByteBuffer.wrap(b).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Signed result: ff 7f gives 32767, and 00 80 gives -32768.
     */
    public static short readLittleEndianShort(byte[] buf, int offset) {
        byte[] b = new byte[2];
        System.arraycopy(buf, offset, b, 0, b.length);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }


    public static int indexOf(byte[] data, byte[] pattern) {
        return indexOfFrom(data, pattern, 0, 0);
    }

    /**
     * Searches for pattern in data starting at from; a to of 0 searches to the end.
     */
    public static int indexOfFrom(byte[] data, byte[] pattern, int from, int to) {
        // limit is one past the last start index at which the pattern still fits: data of 10 and
        // pattern of 3 give starts 0..7. A to above limit is clamped down to it. A pattern longer
        // than data gives a limit of zero or less, so the result is -1.
        int limit = data.length - pattern.length + 1;
        if (to == 0) {
            to = limit;
        } else {
            if (to > limit) {
                to = limit;
            }
        }
        for (int i = from; i < to; i++) {
            if (data[i] == pattern[0]) {
                int j;
                // Stops at the first mismatch; j equals pattern.length only when every byte
                // matched, and the first match index is returned.
                for (j = 1; j < pattern.length && data[i + j] == pattern[j]; j++) {
                }
                if (j == pattern.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns 32 lowercase hex characters over the string's default-charset bytes, or an empty
     * string if MD5 is unavailable.
     */
    public static String md5(String s) {
        String hash = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] input = s.getBytes();
            m.update(input, 0, input.length);

            byte[] digest = m.digest();
            StringBuffer hex = new StringBuffer();
            for (byte b : digest) {
                int i = b & 0xff;
                String hexByte = Integer.toHexString(i);
                // Pads single-digit bytes: 0x0a becomes "a" from toHexString, so it is written as
                // "0a".
                if (hexByte.length() == 1) {
                    hex.append(0);
                }
                hex.append(hexByte);
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public static String basicAuth(String user, String pass) {
        // Returns null only when both are empty; if just one is empty, the colon is still kept, as
        // in "user:".
        if (TextUtils.isEmpty(user) && TextUtils.isEmpty(pass)) return null;
        String key = user + ":" + pass;
        return "Basic " +
                Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Computes the Digest response without qop as MD5(HA1:nonce:HA2), with HA1 =
     * MD5(user:realm:pass) and HA2 = MD5(method:uri). A missing realm is concatenated as the text
     * "null".
     */
    public static String buildDigestAuth(String header, String method, String uri, String user, String pass) {
        HashMap<String, String> authParams = parseAuthParams(header);
        String ha1 = md5(user + ":" +
                authParams.get("realm") + ":" +
                pass);
        String ha2 = md5(method + ":" + uri);
        String nonce = authParams.get("nonce");
        if (TextUtils.isEmpty(nonce)) {
            nonce = "";
        }
        String digestResp = md5(MessageFormat.format("{0}:{1}:{2}",
                ha1,
                nonce,
                ha2));

        String auth = "Digest username=\"" + user + "\", realm=\"" +
                authParams.get("realm") + "\", nonce=\"" +
                nonce + "\", uri=\"" +
                uri + "\",";

        auth += " response=\"" +
                digestResp + "\"";
        return auth;
    }

    public static HashMap<String, String> parseAuthParams(String authLine) {
        // Drops the scheme word before the first space and splits the rest on commas. Example:
        // Digest realm="cam", nonce="abc" gives {realm=cam, nonce=abc}.
        String[] authParts = authLine.substring(authLine.indexOf(" ") + 1).trim().split(",");
        HashMap<String, String> authParams = new HashMap<>();
        for (String authPart : authParts) {
            if (authPart.contains("=")) {
                // Splits only at the first '=', so values may contain '='; parts without '=' are
                // ignored and quotes are removed from values.
                String k = authPart.substring(0, authPart.indexOf("="));
                String v = authPart.substring(authPart.indexOf("=") + 1);
                authParams.put(k.trim(), v.replaceAll("\"", "").trim());
            }
        }
        return authParams;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits plus a space: {0x0a, 0xff} gives "0a ff
            // ".
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        // A null first array returns the second array itself, not a copy.
        if (a == null) return b;
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


    public static byte[] shortToBytes(short num) {
        // Low byte first: 0x1234 gives {0x34, 0x12}.
        return new byte[] {(byte) (num & 0xff), (byte) ((num & 0xff00) >> 8)};
    }

    public static byte[] resample(byte[] pcm, int fromRate, int toRate) {
        // Output sample count is source samples × toRate / fromRate. Example: 1600 bytes (800
        // samples) at 8000 to 16000 gives 1600 samples, or 3200 bytes.
        int sampleCount = (int) (1.0 * pcm.length / 2 * toRate / fromRate);
        byte[] target = new byte[sampleCount * 2];

        double freqStepTo = 1.0 / toRate;
        double freqStepFrom = 1.0 / fromRate;

        // Stops one short, so the last output sample stays zero.
        for (int i = 0; i < sampleCount - 1; i++) {
            double timeTo = freqStepTo * i;
            // Rounds to the nearest source sample. Example with 8000 to 16000 at i=1: 0.5 rounds
            // to 1, the offset is -1/16000, and scaling by fromRate gives s1 + (s2 - s1) × -0.5.
            int srcIndex = (int) Math.round(timeTo / freqStepFrom);
            double timeFrom = freqStepFrom * srcIndex;
            short s1, s2;
            // When srcIndex has no following source sample, both values are zero and the output
            // sample is 0.
            if (srcIndex + 1 >= pcm.length / 2) {
                s1 = 0;
                s2 = 0;
            } else {
                s1 = readLittleEndianShort(pcm, srcIndex * 2);
                s2 = readLittleEndianShort(pcm, (srcIndex + 1) * 2);
            }

            short interpolate = (short) (s1 + (s2 - s1)/freqStepFrom * (timeTo - timeFrom));

            byte[] sampleBytes = shortToBytes(interpolate);
            target [i * 2] = sampleBytes[0];
            target [i * 2 + 1] = sampleBytes[1];
        }
        return target;
    }

    public static byte[] intToLittleEndianBytes(int n) {
        // 1 gives {01, 00, 00, 00}.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array();
    }

    public static byte[] stringToPaddedBytes(String s, int len) {
        // Always exactly len bytes: "ab" with len 4 gives 'a', 'b', 0, 0. Longer strings are cut
        // off, and a null string gives all zeros.
        byte[] buffer = new byte[len];
        if (s == null) {
            return buffer;
        }
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (i < buffer.length) {
                buffer[i] = bytes[i];
            }
        }
        return buffer;
    }

    /**
     * Set only by the Digest branch of buildAuthHeader and read by buildCachedDigest.
     */
    static String lastDigestHeader, nonce, ha1;
    /**
     * Returns an empty string unless the response is an RTSP 401 with a Basic or Digest challenge;
     * when both appear, Digest is used.
     */
    public static String buildAuthHeader(byte[] recvBuffer, String method, String origUrl, String user, String pass) {
        String recv = new String(recvBuffer);
        boolean useDigest = false, useBasic = false;
        if (recv.startsWith("RTSP/1.0 401")) {
            if (recv.contains("WWW-Authenticate: Digest")) {
                useDigest = true;
            } else {
                if (recv.contains("WWW-Authenticate: Basic")) {
                    useBasic = true;
                }
            }
        }
        String auth = "";
        if (useDigest || useBasic) {
            if (useBasic) {
                auth = ProtocolUtils.basicAuth(user, pass);
            } else {
                String digestLine = "";
                int pos = recv.indexOf("WWW-Authenticate: Digest");
                // The header line runs to the next '\n'; trim drops any '\r' before it.
                if (pos > 0) {
                    int newLinePos = recv.indexOf("\n", pos);
                    if (newLinePos > pos) {
                        digestLine = recv.substring(pos + "WWW-Authenticate: ".length(), newLinePos).trim();
                        DebugLog.log("digest header | " + digestLine);
                    }
                }
                if (!TextUtils.isEmpty(digestLine)) {
                    HashMap<String, String> authParams = parseAuthParams(digestLine);

                    ha1 = md5(user + ":" + authParams.get("realm") + ":" + pass);

                    DebugLog.log("digest realm | " + authParams.get("realm"));
                    DebugLog.log("digest nonce | " + authParams.get("nonce"));

                    String ha2 = md5(method + ":" + origUrl);
                    DebugLog.log("digest ha2 | " + ha2);
                    DebugLog.log("digest url | " + origUrl);

                    nonce = authParams.get("nonce");

                    String digestResp = md5(ha1 + ":" +
                            authParams.get("nonce") + ":" +
                            ha2);

                    auth = "Digest username=\"" + user + "\", realm=\"" +
                            authParams.get("realm") + "\", nonce=\"" +
                            authParams.get("nonce") + "\", uri=\"" +
                            origUrl + "\",";

                    if (!TextUtils.isEmpty(authParams.get("algorithm"))) {
                        // algorithm is copied unquoted, as the server sent it.
                        auth += " algorithm=" + authParams.get("algorithm") + ",";
                    }

                    // Saved without the response field so buildCachedDigest can append a new
                    // response for another method or URL.
                    lastDigestHeader = auth;

                    auth += " response=\"" +
                            digestResp + "\"";
                }
            }
        }
        return auth;
    }

    /**
     * Reuses the stored HA1 and nonce, so no new 401 round trip is needed; only HA2 changes with
     * method and URL.
     */
    public static String buildCachedDigest(String method, String origUrl) {
        String ha2 = md5(method +":" + origUrl);
        String digestResp = md5(ha1 + ":" +
                nonce + ":" +
                ha2);
        return lastDigestHeader + " response=\"" + digestResp + "\"";
    }

    public static String buildDigestAuthQop(String header, String method, String uri, String user, String pass) {
        // Always 1; formatted as the eight-digit nc value 00000001.
        String nonceCount = "1";

        HashMap<String, String> authParams = parseAuthParams(header);
        String ha1 = md5(user + ":" +
                authParams.get("realm") + ":" +
                pass);
        String ha2 = md5(method + ":" + uri);
        String nonce = authParams.get("nonce");

        String opaque = authParams.containsKey("opaque") ? authParams.get("opaque") : "";
        String qop = authParams.containsKey("qop") ? authParams.get("qop") : "";
        String algorithm = authParams.containsKey("algorithm") ? authParams.get("algorithm") : "";

        // A random UUID without dashes gives a 32-hex-character client nonce for each call.
        String cnonce = UUID.randomUUID().toString().replace("-", "");

        // Computes the qop form, MD5(HA1:nonce:nc:cnonce:qop:HA2). A missing qop takes part as an
        // empty string.
        String digestResp = md5(MessageFormat.format("{0}:{1}:{2}:{3}:{4}:{5}",
                ha1,
                nonce,
                String.format("%08d", Integer.valueOf(nonceCount)),
                cnonce,
                qop,
                ha2
        ));

        String auth = "Digest username=\"" + user + "\", realm=\"" +
                authParams.get("realm") + "\", nonce=\"" +
                nonce + "\", uri=\"" +
                uri + "\",";

        if (!TextUtils.isEmpty(algorithm)) {
            auth += " algorithm=" + algorithm + ",";
        }

        //noinspection StringBufferReplaceableByString
        String response = auth + " qop=" + qop + ", nc=" + String.format("%08d", Integer.valueOf(nonceCount));
        response += ", cnonce=\"" + cnonce + "\", response=\"" + digestResp + "\"";
        // opaque is echoed back only when the challenge supplied a non-empty one.
        if (!TextUtils.isEmpty(opaque)) {
            response += ", opaque=\"" + opaque + "\"";
        }
        return response;
    }
}
