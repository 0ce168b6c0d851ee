/*
 * Wraps G711Encoder.encodeUlaw so a PCM chunk becomes a new mu-law array, one output byte per two
 * input bytes, written from its start.
 */
package com.cybevel.ipcamera.audio;

public class AudioEncoder {

    /**
     * Encodes 16-bit little-endian PCM talk audio into G.711 mu-law, one byte per sample. The
     * RTSP talk packets carry an all-zero RTP header, and payload type 0 is PCMU. length is in
     * bytes of input, so the result holds length / 2 bytes.
     */
    public static byte[] encode(byte[] pcm, int offset, int length) {
        byte[] out = new byte[length / 2];
        // G711Encoder's table takes 14-bit samples; scale 32768 maps the 16-bit range onto it.
        G711Encoder.encodeUlaw(pcm, offset, out, 0, out.length, 32768);
        return out;
    }
}
