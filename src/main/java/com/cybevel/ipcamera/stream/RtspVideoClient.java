/*
 * Runs an RTSP session over a single TCP socket to a camera, decodes its video with a native
 * decoder and hands out the latest frame as a Bitmap. The constructor starts a network thread that
 * sends OPTIONS and DESCRIBE and feeds every socket read into processData, a byte-at-a-time state
 * machine whose state persists across reads. A completed response body goes to parseSdp, which
 * builds the decoder and sends SETUP; a bodyless reply carrying a session then triggers PLAY and a
 * keep-alive thread. Interleaved RTP packets are reassembled into NAL units or MP4V frames in
 * nalBuffer, decoded, and passed to getSnapshot through lock and frameReady.
 */
package com.cybevel.ipcamera.stream;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dropcam.android.media.H264Decoder;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.ui.AppException;
import com.cybevel.ipcamera.ui.Base64Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

public class RtspVideoClient implements FrameSource {
	/**
	 * Guards the frame handoff between publishFrame on the network thread and getSnapshot on the
	 * caller's thread; release also notifies it to wake a waiting caller.
	 */
	private Object lock = new Object();
	private StatusListener listener;
	protected String url;
	protected Socket socket;
	/**
	 * Volatile because release sets it while the network, keep-alive and snapshot threads read it.
	 */
	protected volatile boolean stopped = false;
	URI uri;

	protected H264Decoder decoder;
	
	private volatile boolean frameReady = false;
	private Bitmap frame;
	/**
	 * Advances DESCRIBE to SETUP in parseSdp and SETUP to PLAY in sendPlay; processData sends PLAY
	 * only while this is SETUP and a session id is known.
	 */
	RtspState state = RtspState.DESCRIBE;
	static enum RtspState { DESCRIBE, SETUP, PLAY };
	
	/**
	 * 0 selects the H.264 path; parseSdp sets 2 when the video rtpmap names MP4V-ES, and the value
	 * is also passed to the decoder constructor.
	 */
	protected int codecType = 0;
	
	// COMMANDS
	int cseq = 1;
	private String controlUrl;
	private String config;
	private String sps, pps;
	/**
	 * RTP marker bit of the most recent packet, set by parseRtpHeader; on the MP4V path a 1 ends
	 * the frame.
	 */
	private int marker;
	
	short[] sampleBuffer = new short[2000];
	
	// RTP parsing stuff
    protected int parseState = 0;
    /**
     * Meaning depends on parseState: body length in state 1, header bytes still to read in state
     * 3, payload bytes still to read in states 4 and 5.
     */
    protected int pendingLength = -1;
    protected int skipBytes = 0;
    
	// pre-allocated buffers
    ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
    /**
     * Created lazily by parseRtpHeader and replaced only when a packet needs more room than its
     * limit.
     */
    ByteBuffer payloadBuffer;
    ByteBuffer outputBuffer;
    
	// NAL parsing stuff
    ByteBuffer nalBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024); // direct buffer, handed to the native decoder
  
    
    // rtp session
	private String sessionId;
	
	// header markers
	static final byte[] avcCTag = { 'a', 'v', 'c', 'C' };
	static final byte[] mdatTag = { 'm', 'd', 'a', 't' };
	static final byte[] startCode = { 0, 0, 0, 1 };
	static final byte[] headerTerminator = "\r\n\r\n".getBytes();
	/**
	 * Three-byte Annex B start code put before every NAL unit handed to the decoder.
	 */
	static final byte[] shortStartCode = { 0, 0, 1 };
	
	/**
	 * Set when the OPTIONS or first DESCRIBE response yields a digest; it adds Authorization to
	 * SETUP and PLAY and stops keep-alives being sent.
	 */
	Boolean needsAuth = false;
	
	/**
	 * Static, so shared by every instance; each assembled unit is copied here when set, and
	 * release closes it.
	 */
	public static OutputStream outputStream;
	private long timestamp;

	/**
	 * Accumulates MP4V payloads until a packet carries the marker bit, then decodes the whole
	 * frame at once.
	 */
	private void decodeMp4vPayload(byte[] buf) {
		if (buf.length > nalBuffer.remaining()) {
			// frame does not fit, drop it and wait for the next one
			nalBuffer.clear();
			return;
		}
		nalBuffer.put(buf);
		if (marker == 1) {
			int length = nalBuffer.position();
			writeToOutput(nalBuffer, length);
			// writeToOutput leaves the position at length, so the buffer is rewound again before
			// the decoder reads it from the start.
			nalBuffer.rewind();
			decoder.consumeNalUnitsFromDirectBuffer(nalBuffer, length, timestamp);
			decodeFrame();
		}
	}
		
	/**
	 * Called for any completed response body; it reads only lines after an m=video line, collects
	 * payload type, parameter sets, config and control URL, creates the decoder and sends SETUP.
	 */
	private void parseSdp(byte[] sdpBytes) {

		String sdpData = new String(sdpBytes);
		DebugLog.debug("parseSDP: " + sdpData);
		String[] lines = sdpData.split("\r\n");
		String fmtp = null;
		
		boolean video = false;
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("m=")) {
				if (line.startsWith("m=video")) {
					video = true;
				} else {
					// Once a control URL or fmtp was taken from the video section, the next media
					// section ends the scan so its attributes cannot replace them.
					if (controlUrl != null || fmtp!=null) break;
				}
			}
			if (video && line.startsWith("a=")) {
				if (line.startsWith("a=rtpmap") && line.contains("MP4V-ES")) codecType=2; // MP4V
				if (line.startsWith("a=fmtp:")) {
					fmtp = line.substring("a=fmtp:".length());
					int ind = fmtp.indexOf(' ');
					
					// For "96 packetization-mode=1;sprop-parameter-sets=X,Y" the leading 96
					// becomes videoPayloadType and fmtp keeps the remainder.
					if(ind!=-1)
					{
						try {
							videoPayloadType = Integer.parseInt(fmtp.substring(0,ind).trim());
							fmtp=fmtp.substring(ind+1);
							DebugLog.debug("videoRTPType " + videoPayloadType);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String[] fmtpparts = fmtp.split(";");
					for (String kvpair : fmtpparts) {
						int x = kvpair.indexOf('=');
						if (x == -1) continue;
						String key = kvpair.substring(0,x).trim();
						String value = kvpair.substring(x+1);
						if ("profile-level-id".equalsIgnoreCase(key) && value.length() == 6) {
							DebugLog.debug(key+"="+value);
							DebugLog.debug(value.substring(0, 2) + value.substring(2, 4) + value.substring(4, 6));
						}
						if ("sprop-parameter-sets".equalsIgnoreCase(key))
						{
							// fmtp is reused to hold the parameter-set pair, here "X,Y", which is
							// split into sps and pps after the loop.
							fmtp=value;
						}
						if ("config".equalsIgnoreCase(key))
						{
							config=value;
						}
					}
				}
				if (line.startsWith("a=control:")) {
					controlUrl = line.substring("a=control:".length());
					if(controlUrl!=null&&!controlUrl.startsWith("rtsp://"))
						{
							controlUrl=this.url+"/"+controlUrl;
						}
				}
			}
		}

		DebugLog.debug("control: "+controlUrl);
		DebugLog.debug("config: "+config);
		DebugLog.debug("codec: "+codecType);
		decoder = new H264Decoder(1, codecType);
		if(fmtp!=null)
		{
			DebugLog.debug("fmtp: "+fmtp);
			// Splits at the first comma into base64 SPS and PPS; without a comma neither is set.
			int i=fmtp.indexOf(',');
			if(i!=-1)
			{
				try {
					sps = fmtp.substring(0, i);
					pps = fmtp.substring(i + 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		try{
			DebugLog.debug("SETUP "+controlUrl);
			String auth = needsAuth?("\r\nAuthorization: "+ProtocolUtils.buildCachedDigest("SETUP",this.url)):"";
			// interleaved=0-1 asks for RTP on this same socket, framed by '$' blocks that
			// processData state 2 looks for.
			socket.getOutputStream().write(("SETUP "+controlUrl+" RTSP/1.0\r\nCSeq: "+nextCSeq()+auth+"\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n").getBytes());
			socket.getOutputStream().flush();
			state=RtspState.SETUP;
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns Content-Length, or 0 when absent; a non-numeric length throws, which the read loop
	 * in connect catches to end the session. "Session: 12345;timeout=60" stores 12345.
	 */
	private int parseResponseHeader(byte[] headerBytes) {
		String header = new String(headerBytes);
		DebugLog.debug("parse header: "+header);
		String[] lines = header.split("\r\n");
		int length = 0;
		for (String line:lines){
			int nameEnd = line.indexOf(':');
			if (nameEnd != -1) {
				String name = line.substring(0,nameEnd).trim();
				String value = line.substring(nameEnd+1).trim();
				if ("Content-Length".equalsIgnoreCase(name)) {
					length = Integer.parseInt(value);
				}
				if ("Session".equalsIgnoreCase(name)) {
					int semi=value.indexOf(';');
					if(semi!=-1)
					{
						sessionId = value.substring(0,semi);
					}
					else
					{
						sessionId = value;
					}
					DebugLog.debug("rtp session: "+sessionId);
				}
			}
		}
		
		return length;
	}

	private int nextCSeq() {
		// Post-increment: the first request, OPTIONS, carries CSeq 1.
		return cseq++;
	}

	private void sendPlay() {
		try{
			DebugLog.debug("play "+controlUrl);
			String auth = needsAuth?("\r\nAuthorization: "+ProtocolUtils.buildCachedDigest("PLAY",this.url)):"";
			socket.getOutputStream().write(("PLAY "+controlUrl+" RTSP/1.0\r\nCSeq: "+nextCSeq()+auth +"\r\nSession: "+sessionId+"\r\n\r\n").getBytes());
			socket.getOutputStream().flush();
			state=RtspState.PLAY;
			// The keep-alive thread starts only once PLAY has been written.
			startKeepAlive();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    private void startKeepAlive() {
    	// Sleeps five seconds between keep-alives until stopped; an exception is logged and the
    	// loop keeps going.
    	new Thread() {
			@Override
			public void run() {
				while (!stopped) {
					try{
						Thread.sleep(5000);
						if (!stopped) sendKeepAlive();
					}catch (Exception e) {
		    			e.printStackTrace();
		    		}
				}
			}
		}.start();
		
	}

	private void sendKeepAlive() {
	    	// keep-alive is only sent on sessions without authentication
	    	if (!needsAuth) {
		    	try{
		    		socket.getOutputStream().write(("OPTIONS "+url+" RTSP/1.0\r\nCSeq: "+nextCSeq() + "\r\nSession: "+sessionId+"\r\n\r\n").getBytes());
		    		socket.getOutputStream().flush();
		    		DebugLog.debug("get parameter");
		    	}catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	private void sendTeardown() {
		try{
			socket.getOutputStream().write(("TEARDOWN "+url+" RTSP/1.0\r\nCSeq: "+nextCSeq() +  "\r\nSession: "+sessionId+"\r\n\r\n").getBytes());
			socket.getOutputStream().flush();
			DebugLog.debug("tearDown");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Runs the whole session on its own thread. A challenge in the OPTIONS response, taken from a
	 * single read of up to 4096 bytes, or in the first DESCRIBE response sets needsAuth. If the
	 * first DESCRIBE response yields a digest header, DESCRIBE is re-sent with Authorization and
	 * that earlier response is overwritten by the next read, so only the authorized reply is parsed.
	 */
	protected void connect() {
		new Thread() {
			@Override
			public void run() {
				try {
					url = camera.getH264StreamUrl();
					uri = new URI(url);
					// Port 554 is used when the URL gives none.
					socket = new Socket(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 554);
					
					socket.getOutputStream().write(("OPTIONS "+url+" RTSP/1.0\r\nCSeq: "+nextCSeq()+"\r\n\r\n").getBytes());
					socket.getOutputStream().flush();
					byte[] data = new byte[4096];
					int read = socket.getInputStream().read(data);
					
					// The auth header is built from the buffer contents of this single read.
					String digest = ProtocolUtils.buildAuthHeader(data,"OPTIONS",url, camera.getConfig().user, camera.getConfig().password);
					if(digest!=null&&!TextUtils.isEmpty(digest)&&digest.startsWith("Digest"))
					{
						needsAuth=true;
					}
					socket.getOutputStream().write(("DESCRIBE "+url+" RTSP/1.0\r\nCSeq: "+nextCSeq()+"\r\nAccept: application/sdp\r\n\r\n").getBytes());
					socket.getOutputStream().flush();
					
					boolean first=true;
					while (!stopped) {
						try{
							// Only the first response after DESCRIBE is checked for a challenge;
							// later reads go straight to processData.
							read = socket.getInputStream().read(data);
							if(first)
							{
								first=false;
								digest = ProtocolUtils.buildAuthHeader(data,"DESCRIBE",url, camera.getConfig().user, camera.getConfig().password);
								
								DebugLog.debug("digest gen header: "+digest);
								if(!TextUtils.isEmpty(digest))
								{
									needsAuth=true;
									socket.getOutputStream().write(("DESCRIBE "+url+" RTSP/1.0\r\nCSeq: "+nextCSeq()+"\r\nAuthorization: "+digest+"\r\nAccept: application/sdp\r\n\r\n").getBytes());
									socket.getOutputStream().flush();
									read = socket.getInputStream().read(data);
								}
							}
							
							// -1 means the camera closed the connection, which leads to teardown.
							if (read == -1) break;
			
							processData(data, read);
						}catch (Exception e) {
							DebugLog.debug("rtsp err:"+e.getMessage());
							DebugLog.error(e.getMessage(),e);
							break;
						}
					}
				
					if (socket != null) {
						sendTeardown();
	        			try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					// Reports status 1 for failures outside the read loop, such as a bad URL or a
					// failed connect.
					onStatus(1, e.getLocalizedMessage());
					DebugLog.error(e.getMessage(),e);
				}
			};
		}.start();
		
	}

	protected void onStatus(int status, String message) {
		if (listener != null) {
			listener.onStatus(status, message);
		}
	}

	/**
	 * Stores the decoded frame and wakes a thread waiting for it.
	 */
	public void publishFrame(Bitmap b) {
		synchronized (lock) {
			frame = b;
			frameReady = true;
			lock.notify();
		}
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Copies the first length bytes of src from index 0 and leaves its position at length.
	 */
	protected void writeToOutput(ByteBuffer src, int length) {
		if (outputStream != null) {
			src.rewind();
			byte[] chunk = new byte[length];
			src.get(chunk);
			try {
				outputStream.write(chunk);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * H.264 payloads of type 28 are FU-A fragments joined in nalBuffer; any other type is handed
	 * on as one complete NAL unit.
	 */
	protected void handleRtpPacket(byte[] payload) {
		if (codecType == 2) {
			decodeMp4vPayload(payload);
			return;
		}
		else {
			if (payload.length < 2) return;
			int type = payload[0] & 0x1F;
			int nalType = payload[1] & 0x1F;
			boolean isStart = (payload[1] & 0x80) != 0;
			boolean isEnd = (payload[1] & 0x40) != 0; // end of NAL marker - write out
			
			// With FU indicator 0x7C and FU header 0x85: type 28, start bit set, NAL type 5, so
			// the rebuilt header is 0x60 | 5 = 0x65.
			if (type == 28) { // H264 FU-A fragmentation unit
				if (isStart) {
					// write out cached SPS/PPS nal units
					nalBuffer.clear();
					try
					{
						if(sps!=null)
						{
							nalBuffer.put(shortStartCode);
							nalBuffer.put(Base64Util.decode(sps));
							// Parameter sets from the SDP are written before the first fragmented
							// unit only, then cleared so they are not repeated.
							sps=null;
						}
						if(pps!=null)
						{
							nalBuffer.put(shortStartCode);
							nalBuffer.put(Base64Util.decode(pps));
							pps=null;
						}
					}catch (AppException e) {
						e.printStackTrace();
					}
					nalBuffer.put(shortStartCode);
					byte nal = (byte) ((payload[0] & 0xE0) | nalType);
					nalBuffer.put(nal); // NAL
				}
		
				// write payload
				if (payload.length - 2 > nalBuffer.remaining()) {
					// NAL unit does not fit, drop it
					nalBuffer.clear();
					return;
				}
				nalBuffer.put(payload, 2, payload.length-2);
				
				if (isEnd) {
					int pos = nalBuffer.position();
					writeToOutput(nalBuffer, pos);
					nalBuffer.rewind();
					decoder.consumeNalUnitsFromDirectBuffer(nalBuffer, pos, timestamp);
					decodeFrame();
				}
			} else {
				// A unit too large for nalBuffer is silently skipped.
				if (payload.length + shortStartCode.length > nalBuffer.capacity()) return;
				nalBuffer.rewind();
				nalBuffer.put(shortStartCode);
				nalBuffer.put(payload);
				
				writeToOutput(nalBuffer, payload.length+shortStartCode.length);
				nalBuffer.rewind();
				decoder.consumeNalUnitsFromDirectBuffer(nalBuffer, payload.length+shortStartCode.length, timestamp);
				decodeFrame();
			}
		}
	}

	/**
	 * States: 0 reads an RTSP response header, 1 its body, 2 hunts for '$', 3 reads the 15 bytes
	 * after it, 4 copies payload, 5 discards a non-video payload.
	 */
	protected void processData(byte[] data, int read) {
		for (int i = 0; i < read; i++) {
			switch (parseState) {
			case 0: // Waiting for header to begin
				headerBuffer.put(data[i]);

				// always keeps enough space for doing lookbacks for the header terminator
				if (headerBuffer.position() > 4) {
					int pos = headerBuffer.position();
					headerBuffer.position(headerBuffer.position() - 4);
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
						pendingLength = parseResponseHeader(b);
						// A bodyless reply with a session while in SETUP is taken as the SETUP
						// answer; PLAY is sent and parsing switches to interleaved frames.
						if (pendingLength == 0) {
							// response, not interleaved data, no body
							if (sessionId != null && state==RtspState.SETUP) {
								headerBuffer.rewind();
								parseState = 2;
								sendPlay();
							}
						} else {
							// Grows the buffer for bodies larger than its 1024 bytes.
							if (pendingLength > headerBuffer.capacity()) headerBuffer = ByteBuffer.allocate(pendingLength);
							headerBuffer.rewind();
							parseState = 1;
						}
					} else if (headerBuffer.remaining() == 0) {
						DebugLog.debug(new String(headerBuffer.array()));
						headerBuffer.rewind();
					}
				}
				break;
				
			case 1: // waiting for body to complete response
				headerBuffer.put(data[i]);
				if (headerBuffer.position() == pendingLength) {
					byte[] payload = new byte[pendingLength];
					headerBuffer.rewind();
					headerBuffer.get(payload, 0, pendingLength);				
					parseSdp(payload);
					headerBuffer.rewind();
					parseState = 0;
				}
				
				break;
				
			case 2: // waiting for interleaved frame marker '$'
				if ((char) data[i] == '$') {
					parseState = 3;
					// 15 = one channel byte, two length bytes and the 12-byte RTP header.
					pendingLength = 15;
					headerBuffer.rewind();
				}
				break;
				
			case 3: // Waiting for possible rest of RTP header if there is one 
				headerBuffer.put(data[i]);
				pendingLength--;
				
				if (pendingLength == 0) {
					parseState = 4;
					parseRtpHeader();
				}
				break;

			case 4: // get payload
				if (skipBytes>0) {
					skipBytes--;
					pendingLength--;
				} else if (read-i > pendingLength) {
					payloadBuffer.put(data, i, pendingLength);
					i += (pendingLength - 1);
					pendingLength = 0;
				} else {
					payloadBuffer.put(data, i, read-i);
					pendingLength -= (read-i);
					i += (read-i-1);
				}

				if (pendingLength == 0) {
					byte[] payload = new byte[payloadBuffer.position()];
					payloadBuffer.rewind();
					payloadBuffer.get(payload);
					payloadBuffer.rewind();
					handleRtpPacket(payload);
					parseState = 2;
				}
				break;

			case 5: // skipping bytes
				if (skipBytes>0) {
					skipBytes--;
				}
				pendingLength--;
				
				if (pendingLength == 0) {
					parseState = 2;
				}
				break;
			}
		}
	}
	
	/**
	 * headerBuffer holds channel at 0, length at 1-2 and the RTP header from 3, so byte 4 has
	 * marker and payload type, 5-6 the sequence and 7-10 the timestamp.
	 */
	protected void parseRtpHeader() {
		byte[] b = headerBuffer.array();
		int header = b[0] & 0xFF;
		pendingLength = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);

		timestamp =	((long) (b[7] & 0xFFL) << 24)
							| ((long) (b[8] & 0xFFL) << 16)
							| ((b[9] & 0xFF) << 8)
							| (b[10] & 0xFF);
		
		byte payloadType = (byte) ((b[4] & 0xFF) & 0x7F);
		marker = (byte)((b[4] & 0xFF) >> 7);
		int seq = ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
		
		// The interleaved length includes the 12 header bytes: a length of 1400 leaves 1388
		// payload bytes.
		pendingLength -= 12;
		if (pendingLength <= 0) {
			// no payload in this packet
			pendingLength = 0;
			skipBytes = 0;
			parseState = 2;
			return;
		}
		// The SDP payload type filters packets when known; otherwise dynamic types 96 to 100 are
		// accepted and all others skipped in state 5.
		if(videoPayloadType!=-1)
		{
			if(videoPayloadType==payloadType)
			{
				if (payloadBuffer == null || payloadBuffer.limit() < pendingLength) {
					payloadBuffer = ByteBuffer.allocate(pendingLength);
				}
			}
			else
			{
				parseState = 5;
				skipBytes = pendingLength;
			}
		}
		else
		{
			switch (payloadType) {
				case 96:
				case 97:
				case 98:
				case 99:
				case 100:
					if (payloadBuffer == null || payloadBuffer.limit() < pendingLength) {
						payloadBuffer = ByteBuffer.allocate(pendingLength);
					}
					break;
		
				default:
					parseState = 5;
					skipBytes = pendingLength;
			}
		}
		
	}
	
	/**
	 * Stays -1 until an fmtp line in the SDP starts with a number.
	 */
	private int videoPayloadType = -1;
	/**
	 * Get a recent shot from the stream. Waits once for the next frame if none is ready.
	 * @throws IOException if no frame has been decoded yet
	 */
	@Override
	public Bitmap getSnapshot() throws IOException {
		boolean waited = false;
		Bitmap bm = null;
		try {
			
			// Waits at most once; an interrupt retries the wait rather than ending it.
			while(!stopped && !waited) {
				if (!frameReady) {
					try {
						synchronized (lock) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						continue;
					}
				}
				waited = true;
			}
			if (frame == null) throw new IOException("Frame not ready");
			bm = frame;
		}
		finally {
			// Cleared even on failure, so the next call waits for a newer frame.
			frameReady = false;
		}
		
		return bm;
	}
	ICameraProxy camera;
	
	/**
	 * Construct an RtspVideoClient object. A StatusListener for user display of background error messages
	 * may be supplied.
	 * @param listener
	 */
	public RtspVideoClient(ICameraProxy camera, StatusListener listener) {
		if (listener != null) this.setListener(listener);
		this.camera=camera;
		// The network thread starts before the constructor returns.
		connect();
	}

	/**
	 * FrameSource implementation - disconnects from and shuts down the RTSP stream and daemon thread.
	 */
	@Override
	public void release() {
		stopped = true;
		synchronized (lock) {
			// Wakes a waiting getSnapshot so it can see stopped; the network thread notices it
			// only after its current read returns.
			lock.notify();
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The output buffer and RGB_565 bitmap are allocated on the first decoded frame and reused, so
	 * the same Bitmap object is published each time with new pixels.
	 */
	protected void decodeFrame() {
		if (decoder.isFrameReady()) {
			int width = decoder.getWidth();
			int height = decoder.getHeight();
			if (outputBuffer == null) {
				outputBuffer = ByteBuffer.allocateDirect(decoder.getOutputByteSize());
			} else {
				outputBuffer.clear();
			}
			decoder.decodeFrameToDirectBuffer(outputBuffer);
			if (frame == null) {
				frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			}
			frame.copyPixelsFromBuffer(outputBuffer);
			publishFrame(frame);
		}
	}

}
