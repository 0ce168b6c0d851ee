/*
 * Reads a camera's multipart audio over HTTP on a background thread started by startStream. Before
 * any parsing, the codec is fixed from the response's AudioCodec header. processData then
 * alternates between header search and payload copy, skipping non-audio parts by their
 * Content-Length. It passes each full audioBuffer to decodeChunk. lock, pcmChunk, stopped,
 * dumpFile, proxy and decodeChunk come from AbstractAudioStream.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;

/**
 * Reads audio from a multipart HTTP response. Parts whose header contains "Content-Type: audio"
 * are copied into audioBuffer and decoded in fixed-size chunks. Other parts are skipped.
 */
public class TpLinkAudioStream extends AbstractAudioStream {
	/**
	 * Opened when dumpFile is set, and closed when the read loop ends.
	 */
	OutputStream outputStream;
	private InputStream responseStream;
	private String boundary;
	/**
	 * Stays u-law unless the AudioCodec header names a-law or G.726.
	 */
	ICameraProxy.SupportedCodec codec = ICameraProxy.SupportedCodec.G711_ULAW;
	
	public TpLinkAudioStream(ICameraProxy camera) {
		super(camera);
	}

	static final byte[] headerTerminator = "\r\n\r\n".getBytes();
	/**
	 * A part header over 500 bytes is logged and dropped.
	 */
	ByteBuffer headerBuffer = ByteBuffer.allocate(500);
	
	/**
	 * Bytes left in the current part; both the skip path and the copy path count it down.
	 */
	int frameLength = -1;
    /**
     * Bytes of a non-audio part still to drop.
     */
    int skipCount = 0;
    /**
     * 0 means searching for a header; 1 means copying audio payload.
     */
    int parseState = 0;
    ByteBuffer audioBuffer;

    /**
     * Returns Content-Length, or -1. audioBuffer is sized once, on the first header with a length,
     * by the current codec: 2000 bytes by default, 1000 for G726_32BIT, 750 for G726_24BIT, 4000
     * for PCM.
     */
    private int parseHeader(byte[] headerBytes) {
		String header = new String(headerBytes);
		DebugLog.debug("parse header: "+header);
		String[] lines = header.split("\r\n");
		int length = -1;
		for (String line:lines){
			int x = line.indexOf(':');
			if (x != -1 && x < line.length()-1) {
				String key = line.substring(0,x);
				String value = line.substring(x+1).trim();
				if (key.equalsIgnoreCase("Content-Length")) {
					try {
						// A bad number leaves -1, or an earlier value.
						length = Integer.parseInt(value);
					} catch (Exception e) {}
				}
			}
		}
		// Any part with a length sizes the buffer, audio or not, using the codec chosen before
		// reading began.
		if (length != -1 && audioBuffer == null) {
			int bufferSize = 2*1000;
			switch (codec) {
			case G726_32BIT:
				bufferSize=1000;
				break;
			case G726_24BIT:
				bufferSize=(1500/2);
				break;
			case PCM:
				bufferSize=(4000);
				break;
			}
			audioBuffer = ByteBuffer.allocate(bufferSize);
		}
		DebugLog.debug("Length "+length+", codec: "+codec.name());
		return length;
	}

	private void processData(byte[] data, int read) {
		for (int i = 0; i < read; i++) {
			switch (parseState) {
			case 0: // Waiting for header to begin
				// Consumes the body of a skipped part before header matching resumes.
				if (skipCount > 0) {
					skipCount--;
					frameLength--;
					break;
				}
				headerBuffer.put(data[i]);

				// At least five bytes are needed before the last four are compared with the
				// terminator.
				if (headerBuffer.position() > 4) {
					int pos = headerBuffer.position();
					headerBuffer.position(headerBuffer.position() -4);
					int d = 0;
					for (d = 0; d < headerTerminator.length; d++) {
						if (headerBuffer.get() != headerTerminator[d]) break;
					}
					headerBuffer.position(pos);
					
					if (d==headerTerminator.length) {
						// clear, header found
						int len = headerBuffer.position();
						headerBuffer.rewind();
						byte[] b = new byte[len]; 
						headerBuffer.get(b, 0, len);
						headerBuffer.rewind();
						// For a non-audio part with Content-Length 5000, skipCount becomes 5000,
						// and the next 5000 bytes are dropped in state 0.
						frameLength = parseHeader(b);
						if (new String(b).contains("Content-Type: audio")) {
							// The match is exact and case-sensitive: "Content-Type: audio/x"
							// matches, but "content-type: audio" does not. An audio part with no
							// length stays in state 0, and its payload is then scanned as header
							// bytes.
							if (frameLength != -1) parseState = 1;
						} else {
							// Without a Content-Length this is -1, so nothing is skipped.
							skipCount = frameLength;
						}
					} else if (headerBuffer.remaining() == 0) {
						DebugLog.debug("Failed to parse header: "+new String(headerBuffer.array()));
						headerBuffer.rewind();
					}
				}
				
				break;
			case 1:
				if (skipCount > 0) {
					skipCount--;
					frameLength--;
				} else {
					// Copies no more than the rest of this read, of this part, or of the free
					// buffer space. A partly filled chunk carries over into the next audio part.
					int remaining = Math.min(read-i, frameLength);
					remaining = Math.min(remaining, audioBuffer.remaining());
					audioBuffer.put(data, i, remaining);
					frameLength -= remaining;
					i += (remaining-1);
				}
				
				if (audioBuffer.remaining() == 0) {
					// The buffer arrives full; the rewind after it lets the next bytes overwrite
					// it.
					decodeChunk(codec, audioBuffer);
					audioBuffer.rewind();
				}
				
				// An audio part with length 0 copies nothing and, via i += -1, has this same byte
				// parsed again in state 0.
				if (frameLength == 0) {
					parseState = 0;
				}
				break;
			}
		}
	}

	@Override
    protected void startStream() {
        new Thread() {
            @Override
            public void run() {
            	try {
            		// Runs on its own thread, so startStream returns at once.
            		String url = proxy.getAudioUrl();
					HttpResponse response = proxy.getClient().get(url, null, null);
					Header contentType = response.getEntity().getContentType();
					DebugLog.debug("content type: "+contentType.getValue());
					HeaderElement[] hes = contentType.getElements();
					for (HeaderElement he:hes) {
						if (he.getName().equalsIgnoreCase("boundary")) boundary = he.getValue();					}
					
					// If the AudioCodec header is absent this throws, and the outer catch ends the
					// stream.
					String audioCodec = response.getFirstHeader("AudioCodec").getValue();
					// Matching is lowercase only. "g.711 a-law" gives a-law, but "G.711 a-law"
					// leaves the u-law default.
					if (audioCodec.contains("g.711") && audioCodec.contains("u-law")) codec = ICameraProxy.SupportedCodec.G711_ULAW;
					else if (audioCodec.contains("g.711") && audioCodec.contains("a-law")) codec = ICameraProxy.SupportedCodec.G711_ALAW;
					// Any "g.726" overrides the G.711 choice. G726_24BIT is never chosen here, and
					// the default stays u-law.
					if (audioCodec.contains("g.726")) codec = ICameraProxy.SupportedCodec.G726_32BIT;

					DebugLog.debug("boundary: "+boundary);
					responseStream = response.getEntity().getContent();

					if (dumpFile != null) outputStream = new FileOutputStream(dumpFile);
					byte[] data = new byte[4096];
					while (!stopped) {
						try{
							int read = responseStream.read(data);
							// End of stream only leaves the loop. Unlike an error, it does not
							// clear pcmChunk or wake readers.
							if (read == -1) break;
			
							processData(data, read);
						}catch (Exception e) {
							DebugLog.error(e.getMessage(),e);
							// Clearing pcmChunk and waking all waiters lets blocked readers return
							// with no data instead of waiting forever.
							synchronized (lock) {
								pcmChunk = null;
								lock.notifyAll();
							}
							break;
						}
					}
					if (responseStream != null) {
						try {
							responseStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					DebugLog.error(e.getMessage(),e);
					// wake waiting readers with no data
					synchronized (lock) {
						pcmChunk = null;
						lock.notifyAll();
					}
				}
            };
        }.start();
    }
}
