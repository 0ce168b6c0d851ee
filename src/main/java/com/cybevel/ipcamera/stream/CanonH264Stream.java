/*
 * Pulls an H.264 stream from the camera over HTTP on a background thread and repackages it for the
 * decoder. processData is a byte-at-a-time state machine. It scans for avcCTag, then reads the SPS
 * and PPS, each preceded by a 16-bit big-endian length. After that it repeatedly scans for mdatTag
 * and reads one NAL with a 4-byte length that follows it. Each unit goes into annexBBuffer behind
 * startCode, and a finished NAL is handed to the decoder and decodeFrame. parseState,
 * pendingLength and nalSize persist between calls, so a unit may span reads.
 */
package com.cybevel.ipcamera.stream;

import com.dropcam.android.media.H264Decoder;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;

public class CanonH264Stream extends RtspVideoClient {

	public CanonH264Stream(ICameraProxy camera, StatusListener listener) {
		super(camera, listener);	
		decoder  = new H264Decoder(1, 0);	
	}	
 
	@Override
	protected void connect() {
		// The blocking read loop runs on its own thread and ends on stopped, on end of stream
		// (-1), or on any exception from reading or parsing, after which the stream is closed.
		new Thread() {
			public void run() {
				try {
					String url = camera.getH264StreamUrl();

					HttpResponse res = camera.getClient().doGet(url, null, null);
					DebugLog.debug("Canon content type: " + res.getEntity().getContentType().getValue());
					InputStream inStream = res.getEntity().getContent();
					// headerBuffer (100 KB) can hold any 16-bit-length SPS/PPS, whose maximum is
					// 65535. annexBBuffer (1 MB) bounds the largest NAL accepted.
					byte[] buf = new byte[128*1024];
					headerBuffer = ByteBuffer.allocate(100*1024);
					annexBBuffer = ByteBuffer.allocate(1024*1024);
					while (!stopped) {
						try {
							int count = inStream.read(buf);
							if (count == -1) break;
							processData(buf, count);
						} catch (Exception e) {
							DebugLog.error(e.getMessage(), e);
							break;
						}
					}
					if (inStream != null){
						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (outputStream != null)
						outputStream.close();
				} catch (Exception e) {
					DebugLog.error(e.getMessage(), e);
				}
			}
		}.start();
	}
	
	/**
	 * Annex B output: startCode followed by NAL bytes. It is rewound after each decoded NAL, so
	 * the SPS and PPS written during setup precede only the first NAL given to the decoder.
	 */
	ByteBuffer annexBBuffer;

	@Override
	protected void processData(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			switch (parseState) {
				case 0:
					// headerBuffer wraps to position 0 when full, and the last four bytes written
					// are compared with avcCTag.
					headerBuffer.put(data[i]);
					if (headerBuffer.remaining() == 0)
						headerBuffer.rewind();						

					if (headerBuffer.position() >= 4) {
						byte[] p = new byte[4];
						int oldP = headerBuffer.position();
						headerBuffer.position(headerBuffer.position() - 4);
						headerBuffer.get(p);
						headerBuffer.position(oldP);
						if (p[0] == avcCTag[0] && p[1] == avcCTag[1]
								&& p[2] == avcCTag[2] && p[3] == avcCTag[3]) {
							parseState = 1;
							headerBuffer.rewind();
							annexBBuffer.rewind();
						}
					}
					break;
				case 1:
					headerBuffer.put(data[i]);											
					if (headerBuffer.remaining() == 0)
						headerBuffer.rewind();
					// The two bytes before the current 0x67 or 0x68 byte hold the unit's length.
					// Example: 0x00 0x19 0x67 gives pendingLength 25, and after the type byte is
					// written, 24 remain for state 2.
					if (data[i] == 0x67 && headerBuffer.position() >= 3){
						byte[] p = new byte[2];
						headerBuffer.position(headerBuffer.position() - 3);
						headerBuffer.get(p);	
						DebugLog.debug("canon h264, sps:"+ProtocolUtils.toHexString(p));
						int v = (p[0] & 0xff) << 8;
						pendingLength = (p[1] & 0xFF) | v;
						DebugLog.debug("canon h264, sps size="+pendingLength);
						// A length below 2, or one that would not fit in annexBBuffer with its
						// start code, restarts the search for avcCTag.
						if (pendingLength < 2 || pendingLength > annexBBuffer.remaining() - startCode.length) {
							parseState = 0;
							headerBuffer.rewind();
							annexBBuffer.rewind();
							break;
						}
						annexBBuffer.put(startCode);
						annexBBuffer.put(data[i]);	
						pendingLength--;
						parseState = 2; // read SPS
						headerBuffer.rewind();
					} 
					else if (data[i] == 0x68 && headerBuffer.position() >= 3){
						byte[] p = new byte[2];
						headerBuffer.position(headerBuffer.position() - 3);
						headerBuffer.get(p);
						DebugLog.debug("canon h264, pps:"+ProtocolUtils.toHexString(p));
						int v = (p[0] & 0xff) << 8;
						pendingLength = (p[1] & 0xFF) | v;
						DebugLog.debug("canon h264, pps size="+pendingLength);
						if (pendingLength < 2 || pendingLength > annexBBuffer.remaining() - startCode.length) {
							parseState = 0;
							headerBuffer.rewind();
							annexBBuffer.rewind();
							break;
						}
						annexBBuffer.put(startCode);
						annexBBuffer.put(data[i]);	
						pendingLength--;
						parseState = 3; // read PPS
						headerBuffer.rewind();
					}
					break;
				case 2:
					headerBuffer.put(data[i]);
					pendingLength--;
					if (pendingLength == 0) {
						// headerBuffer was rewound on entering this state, so position() equals
						// the number of body bytes collected.
						byte[] p = new byte[headerBuffer.position()];
						headerBuffer.position(0);
						headerBuffer.get(p);
						annexBBuffer.put(p);
						parseState = 1;
						headerBuffer.rewind();
					}
					break;
				case 3:
					headerBuffer.put(data[i]);
					pendingLength--;
					if (pendingLength == 0) {
						byte[] p = new byte[headerBuffer.position()];
						headerBuffer.position(0);
						headerBuffer.get(p);
						annexBBuffer.put(p);
						parseState = 4; 
						headerBuffer.rewind();
					}
					break;
				case 4:
					headerBuffer.put(data[i]);
					if (headerBuffer.remaining() == 0)
						headerBuffer.rewind();
					if (headerBuffer.position() >= 4) {
						byte[] p = new byte[4];
						int oldP = headerBuffer.position();
						headerBuffer.position(headerBuffer.position() - 4);
						headerBuffer.get(p);
						headerBuffer.position(oldP);											
						if (p[0] == mdatTag[0] && p[1] == mdatTag[1]
								&& p[2] == mdatTag[2] && p[3] == mdatTag[3]) {
							parseState = 5; // seek to NAL size
							headerBuffer.rewind();
						}
					}
					break;
				case 5:
					headerBuffer.put(data[i]);
					// The buffer was rewound when mdatTag matched, so this fires once the four
					// length bytes are in. Example: 00 00 12 34 gives nalSize 4660.
					if (headerBuffer.position() == 4) {
						byte[] p = new byte[4];
						int oldP = headerBuffer.position();
						headerBuffer.position(headerBuffer.position() - 4);						
						headerBuffer.get(p);						
						headerBuffer.position(oldP);						
						nalSize = (p[0] & 0xFF) << 24 | (p[1] & 0xFF) << 16
								| (p[2] & 0xFF) << 8 | (p[3] & 0xFF); // need's to be 4 bytes!
						
						DebugLog.debug("canon h264, nal:"+ProtocolUtils.toHexString(p));
						DebugLog.debug("canon h264, nal size="+nalSize);
						
						// A non-positive size, which includes any value with the top bit set, or a
						// size too large for annexBBuffer, drops back to scanning for mdatTag.
						if (nalSize <= 0 || nalSize > annexBBuffer.remaining() - startCode.length){
							parseState = 4;
							headerBuffer.rewind();							
						}
						else{
							parseState = 6; // read NAL
							headerBuffer.rewind();
							annexBBuffer.put(startCode);
						}
					}
					break;	
				case 6:
					annexBBuffer.put(data[i]);					
					nalSize--;
					if (nalSize == 0) {
						// got all NAL bytes
						int bufSize = annexBBuffer.position();
						DebugLog.debug("canon h264, bufSize="+bufSize);
						// The decoder reads from offset 0 for bufSize bytes. The later rewind
						// empties the buffer, and state 4 waits for another mdatTag before the
						// next NAL.
						annexBBuffer.rewind();
						decoder.consumeNalUnitsFromDirectBuffer(annexBBuffer, bufSize,
								System.currentTimeMillis());
						DebugLog.debug("canon h264, is frame ready? "+decoder.isFrameReady());
						decodeFrame();
						annexBBuffer.rewind();
						parseState = 4;
					}
					break;
			}
		}
	}
	
	/**
	 * Bytes still to copy in state 6, set from the length read in state 5.
	 */
	int nalSize;
}
