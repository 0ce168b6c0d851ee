/*
 * Wraps a native audio decoder from the videodecoder library. The constructor copies codec setup
 * bytes into a direct buffer and passes them with one of the CODEC_ constants to nativeInit.
 * Encoded data then goes to decodeFrame, and output is read back through the ready and size
 * queries and decodeFrameToDirectBuffer. finalize frees the native state.
 */
package com.cybevel.ipcamera.audio;

import java.nio.ByteBuffer;

public class FFAudioDecoder {
    public static final int CODEC_AAC = 0;

    public static final int CODEC_AAC_LATM = 1;

    public static final int CODEC_AMRNB = 2;

    public static final int CODEC_AMRWB = 3;

    public static final int CODEC_MP2 = 4;

    @SuppressWarnings("unused")
    private int cdata;

    static {
        System.loadLibrary("videodecoder");
    }

    public FFAudioDecoder(int codecId, byte[] initBuffer) {
        // A direct buffer is used so native code can reach the bytes by address.
        ByteBuffer bbuf = ByteBuffer.allocateDirect(initBuffer.length);
        bbuf.put(initBuffer);
        nativeInit(codecId, bbuf);
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestroy();
        super.finalize();
    }

    private native void nativeInit(int codecId, ByteBuffer extraData);

    private native void nativeDestroy();

    public native int decodeFrame(ByteBuffer encodedData, int dataLen);

    public native boolean isFrameReady();

    public native int getOutputByteSize();

    public native int decodeFrameToDirectBuffer(ByteBuffer bbuf);
}
