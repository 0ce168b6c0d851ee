/*
 * Converts 16-bit little-endian PCM to 8-bit mu-law with a segmented lookup done by comparisons.
 * encodeUlaw reads two bytes per sample, scales the value, and writes one code byte.
 * encodeUlawBuffer encodes a whole array with the default scale.
 */
package com.cybevel.ipcamera.audio;

public class G711Encoder {

    // Encodes 16-bit little-endian PCM samples into 8-bit mu-law bytes.
    public static void encodeUlaw(byte[] lin, int offset, byte[] enc, int encOffset, int count, int scale) {
        int i;
        int p;
        int sl;
        int nscale;

        // nscale is 0x20000000 / scale; a scale of zero or less uses 8192, giving 65536, so (p *
        // 65536) >> 16 leaves p unchanged; a scale of 16384 halves each sample.
        if (scale > 0) {
            nscale = (0x20000000 / scale);
        } else {
            nscale = (0x20000000 / 8192);
        }

        for (i = 0; i < count; i++) {
            // The low byte is masked to unsigned and the high byte keeps its sign, e.g. bytes
            // 0x10, 0xFF give 16 + (-256) = -240.
            p = (lin[offset++] & 0xff) + (lin[offset++] << 8);
            sl = (p * nscale) >> 16;

            // Each positive segment doubles the step and the code falls as magnitude rises, e.g.
            // sl = 100 gives ((222 - 100) >> 3) + 208 = 15 + 208 = 223; shifts bind after the
            // subtraction.
            if (sl >= 0) {
                if (sl <= 0) {
                    enc[encOffset++] = (byte) 255;
                } else if (sl <= 30) {
                    enc[encOffset++] = (byte) ((30 - sl >> 1) + 240);
                } else if (sl <= 94) {
                    enc[encOffset++] = (byte) ((94 - sl >> 2) + 224);
                } else if (sl <= 222) {
                    enc[encOffset++] = (byte) ((222 - sl >> 3) + 208);
                } else if (sl <= 478) {
                    enc[encOffset++] = (byte) ((478 - sl >> 4) + 192);
                } else if (sl <= 990) {
                    enc[encOffset++] = (byte) ((990 - sl >> 5) + 176);
                } else if (sl <= 2014) {
                    enc[encOffset++] = (byte) ((2014 - sl >> 6) + 160);
                } else if (sl <= 4062) {
                    enc[encOffset++] = (byte) ((4062 - sl >> 7) + 144);
                } else if (sl <= 8158) {
                    enc[encOffset++] = (byte) ((8158 - sl >> 8) + 128);
                } else {
                    enc[encOffset++] = (byte) 128;
                }
            } else {
                // Negative values mirror the positive segments below 128, e.g. sl = -100 gives
                // ((-100 + 223) >> 3) + 80 = 95, and values beyond -8159 clip to 0.
                if (-1 <= sl) {
                    enc[encOffset++] = (byte) 127;
                } else if (-31 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 31 >> 1) + 112);
                } else if (-95 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 95 >> 2) + 96);
                } else if (-223 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 223 >> 3) + 80);
                } else if (-479 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 479 >> 4) + 64);
                } else if (-991 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 991 >> 5) + 48);
                } else if (-2015 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 2015 >> 6) + 32);
                } else if (-4063 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 4063 >> 7) + 16);
                } else if (-8159 <= sl) {
                    enc[encOffset++] = (byte) ((sl + 8159 >> 8) + 0);
                } else {
                    enc[encOffset++] = (byte) 0;
                }
            }
        }
    }

    public static void encodeUlawBuffer(byte[] linearData, byte[] ulawData) {

        // The count is length / 2 in integer division, so an odd trailing byte is ignored;
        // ulawData needs at least that many bytes, and -1 selects the default scale.
        encodeUlaw(linearData, 0, ulawData, 0, Math.round(linearData.length / 2), -1);
    }

}
