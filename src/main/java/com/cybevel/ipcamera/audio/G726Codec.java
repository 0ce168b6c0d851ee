/*
 * Binds the native G726Codec library for ADPCM and G.711 encoding and decoding. Callers share one
 * instance through getCodec. The library is loaded in the first static block, which runs before
 * the second block creates the instance. noiseReduce is plain Java and does not touch native
 * state.
 */
package com.cybevel.ipcamera.audio;

public class G726Codec {
    public static final int VOICE_FRAME_SIZE = 2000;
    public static int SAMPLE_RATE_16BIT = 16000;
    public static int SAMPLE_RATE_24BIT = 24000;
    public static int SAMPLE_RATE_32BIT = 32000;
    public static int SAMPLE_RATE_40BIT = 40000;

    public static int TYPE_G711_ALAW = 1;
    public static int TYPE_G711_ULAW = 2;
    static {
        System.loadLibrary("G726Codec");
    }

    private G726Codec() {
    }

    private static G726Codec instance;

    static {
        // Static blocks run in textual order, so the library is already loaded when the instance
        // exists.
        instance = new G726Codec();
    }

    public static G726Codec getCodec() {
        return instance;
    }

    native public int decodeAdpcm(byte[] in, short[] out);

    native public int encodeAdpcm2(byte[] in, byte[] out);

    native public int initAdpcm(int codecId, int sample_rate, int channels);

    public enum AdpcmCodecId {
        CODEC_ID_ADPCM_IMA_QT, CODEC_ID_ADPCM_IMA_WAV, CODEC_ID_ADPCM_IMA_DK3, CODEC_ID_ADPCM_IMA_DK4, CODEC_ID_ADPCM_IMA_WS,
        CODEC_ID_ADPCM_IMA_SMJPEG, CODEC_ID_ADPCM_MS, CODEC_ID_ADPCM_4XM, CODEC_ID_ADPCM_XA, CODEC_ID_ADPCM_ADX,
        CODEC_ID_ADPCM_EA, CODEC_ID_ADPCM_G726, CODEC_ID_ADPCM_CT, CODEC_ID_ADPCM_SWF, CODEC_ID_ADPCM_YAMAHA,
        CODEC_ID_ADPCM_SBPRO_4, CODEC_ID_ADPCM_SBPRO_3, CODEC_ID_ADPCM_SBPRO_2, CODEC_ID_ADPCM_THP,
        CODEC_ID_ADPCM_IMA_AMV, CODEC_ID_ADPCM_EA_R1, CODEC_ID_ADPCM_EA_R3, CODEC_ID_ADPCM_EA_R2,
        CODEC_ID_ADPCM_IMA_EA_SEAD, CODEC_ID_ADPCM_IMA_EA_EACS, CODEC_ID_ADPCM_EA_XAS, CODEC_ID_ADPCM_EA_MAXIS_XA,
        CODEC_ID_ADPCM_IMA_ISS
    }

    /**
     * The enum's ordinal is passed as the native codec id, so reordering the constants changes
     * which codec is chosen; CODEC_ID_ADPCM_G726 is ordinal 11.
     */
    public int initAdpcm(AdpcmCodecId codecId, int sample_rate, int channels) {
        return initAdpcm(codecId.ordinal(), sample_rate, channels);
    }

    public native int decode(byte[] in, short[] out, int length);

    /**
     * Each sample in the range is shifted right by two in place, quartering its amplitude; the
     * arithmetic shift rounds down, e.g. 1000 becomes 250 and -3 becomes -1.
     */
    public static void noiseReduce(short[] samples, int start, int length) {
        for (int i = 0; i < length; i++) {
            samples[i + start] = (short) (samples[i + start] >> 2);
        }
    }

    public native int decode2(byte[] in, short[] out, int length);

    native public int encode(short[] in, byte[] out);

    native public int encode711(byte[] out, short[] in, int size);

    native public int decode711(byte[] in, short[] out, int size);

    native public int adpcm2EncodeInit(short predictor, short stepIdx);

}
