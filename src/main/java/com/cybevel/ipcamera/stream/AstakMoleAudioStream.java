package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

/**
 * audio stream decoder for Astak Mole cameras
 */
public class AstakMoleAudioStream extends RtpAudioReceiver {

    public AstakMoleAudioStream(ICameraProxy camera) {
        super(camera);
    }

    @Override
    protected void parseRtpHeader() {
        // Bytes 1 and 2 hold the packet length big-endian, counting the 16-byte header. The low 7
        // bits of byte 4 are the payload type.
        byte[] buffer = headerBuffer.array();

        //AM has a non-standard header, we need to parse 16 bytes
        int packetLength = 0x0000ffff & ((0x00ff & buffer[1]) << 8 | (0x00ff & buffer[2]));
        byte payloadType = (byte) (0x007f & (0xff & buffer[4]));

        DebugLog.log(String.format("AM RTP lenght: %d, type: %d", packetLength, payloadType));
        // For example, a packetLength of 336 leaves 320 bytes after the header.
        remainingBytes = packetLength - 16; //remaining bytes
        // Types 0x61 and 8 skip 4 bytes and keep the rest. Any other type sets skipBytes to the
        // whole remaining length.
        switch (payloadType) {
            case 0x61:
            case 8:
                //skip RTP header data
                skipBytes = 4;
                break;
            default:
                //skip only RTP header
                skipBytes = remainingBytes;
                break;
        }


    }
}
