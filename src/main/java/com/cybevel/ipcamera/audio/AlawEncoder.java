/*
 * Converts PCM to G.711 A-law by a segment search instead of a lookup table: each sample is cut to
 * 13 bits, its segment found in SEGMENT_END, and the mantissa taken from the bits just below the
 * segment's leading one.
 */
package com.cybevel.ipcamera.audio;

public class AlawEncoder {

    // Upper bound of each of the 8 segments, for a 13-bit magnitude.
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Encodes 16-bit little-endian PCM into G.711 A-law, one byte per sample. length is in bytes
     * of input, so the result holds length / 2 bytes; an odd trailing byte is dropped.
     */
    public static byte[] encodeAlaw(byte[] pcm, int offset, int length) {
        byte[] out = new byte[length / 2];
        for (int i = 0; i < out.length; i++) {
            // Low byte unsigned, high byte sign-extended, giving a signed 16-bit sample.
            int sample = (pcm[offset + 2 * i] & 0xff) + (pcm[offset + 2 * i + 1] << 8);
            out[i] = linearToAlaw(sample);
        }
        return out;
    }

    // The sign goes into the top bit, then 3 bits of segment and 4 of mantissa; even bits are
    // inverted (XOR 0x55) as G.711 requires. Zero encodes as 0xD5.
    private static byte linearToAlaw(int sample) {
        int mask;
        int value = sample >> 3;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // -value - 1 maps -1 to 0 and -4096 to 4095, putting both signs on the same 0..4095
            // scale.
            value = -value - 1;
        }
        int segment = 0;
        while (segment < SEGMENT_END.length && value > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment >= SEGMENT_END.length) {
            return (byte) (0x7F ^ mask);
        }
        int alaw = segment << 4;
        // Segments 0 and 1 share one step size, hence the shift by 1. Example: sample 1000 gives
        // value 125, past 0x3F but not 0x7F, so segment 2; 125 >> 2 = 31, masked to 15, alaw 0x2F,
        // and 0x2F ^ 0xD5 = 0xFA.
        alaw |= (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
        return (byte) (alaw ^ mask);
    }
}
