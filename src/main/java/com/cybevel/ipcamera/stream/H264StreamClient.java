/*
 * Pulls H.264 video from the camera over one TCP connection: a GET request with credentials and
 * TCP-interleaved transport opens the stream, then a reader thread feeds every read to
 * processData(). processData() finds '$'-framed packets and reads a 19-byte header after each
 * marker. It keeps the payload of types 96-100 in a growing buffer and passes each complete
 * payload to handleRtpPacket(). Other types are skipped.
 */
package com.cybevel.ipcamera.stream;

import com.dropcam.android.media.H264Decoder;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class H264StreamClient extends RtspVideoClient {

	public H264StreamClient(ICameraProxy camera, StatusListener listener) {
		super(camera, listener);
	}

	ByteBuffer packetBuffer;

	@Override
	protected void connect() {
		new Thread() {

			@Override
			public void run() {
				boolean reconnect = false;
				try {
					url = camera.getH264StreamUrl();

					uri = new URI(url);
					socket = new Socket(uri.getHost(), uri.getPort());

					String str = "GET " + url + " HTTP/1.1\r\n" + "User-Agent: HiIpcam/V100R003 VodClient/1.0.0"
							+ "\r\nConnection: Keep-Alive\r\nCache-Control: no-cache\r\nAuthorization: "
							+ camera.getConfig().getUser() + " " + camera.getConfig().getPassword()
							+ "\r\nContent-Length: 57\r\n\r\nCseq: 1\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
					socket.getOutputStream().write(str.getBytes());
					socket.getOutputStream().flush();

					byte[] buffer = new byte[4096];
					parseState = 2;

					codecType = 0;
					decoder = new H264Decoder(1, codecType);

					int connectRetried = 0;
					// Reads of -1 count toward a retry limit, and processData() does nothing with
					// them since its loop runs zero times. After 11 in a row the socket closes and
					// connect() is called again, starting a fresh thread. Exceptions leave the
					// loop without reconnecting.
					while (!stopped) {
						try {
							int count = socket.getInputStream().read(buffer);
							if (count >= 0) {
								connectRetried = 0;
							} else {
								connectRetried++;
							}
							if (connectRetried > 10) {
								reconnect = true;
								break;
							}
							processData(buffer, count);
						} catch (Exception err) {
							DebugLog.debug("9820: err " + err.getMessage());
							DebugLog.error(err.getMessage(), err);
							break;
						}
					}

					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception err) {
					onStatus(1, err.getLocalizedMessage());
					DebugLog.error(err.getMessage(), err);
				}

				if (reconnect) {
					DebugLog.debug("9820: reconnect... ");
					connect();
				}
			}
		}.start();
	}

	@Override
	protected void processData(byte[] buffer, int count) {
		for (int i = 0; i < count; i++) {
			switch (parseState) {
			case 2: { // wait for the interleaved frame marker
				char ch = (char) buffer[i];
				if (ch == '$') {
					parseState = 3;
					// 19 header bytes follow the marker; parseRtpHeader() reads them from
					// headerBuffer.
					pendingLength = 19;
					((Buffer) headerBuffer).rewind();
				}
			}
				break;
			case 3: { // read the header
				headerBuffer.put(buffer[i]);
				pendingLength--;
				if (pendingLength == 0) {
					parseState = 4;
					parseRtpHeader();
				}
			}
				break;
			case 4: { // read the payload
				if (skipBytes > 0) {
					skipBytes--;
					pendingLength--;
				} else if (count - i > pendingLength) {
					ensureNalCapacity(pendingLength);
					packetBuffer.put(buffer, i, pendingLength);
					i += pendingLength - 1;
					pendingLength = 0;
				} else {
					ensureNalCapacity(count - i);
					packetBuffer.put(buffer, i, count - i);
					pendingLength -= count - i;
					i += count - 1;
				}

				if (pendingLength == 0) {
					int payloadLength = packetBuffer.position();
					if (payloadLength > 0) {
						byte[] payload = new byte[payloadLength];
						((Buffer) packetBuffer).rewind();
						packetBuffer.get(payload);
						((Buffer) packetBuffer).rewind();
						handleRtpPacket(payload);
					}
					parseState = 2;
				}
			}
				break;
			case 5: { // skip the payload
				if (skipBytes > 0) {
					skipBytes--;
				}
				pendingLength--;
				if (pendingLength == 0) {
					parseState = 2;
				}
			}
				break;
			}
		}
	}

	@Override
	protected void parseRtpHeader() {
		byte[] buffer = headerBuffer.array();
		// Length is big-endian in header bytes 3-6, and 12 is subtracted for the RTP header, e.g.
		// 1412 gives 1400 payload bytes. Payload type is the low 7 bits of byte 8.
		pendingLength = (((int) buffer[3] & 0xff) << 24)
				| (((int) buffer[4] & 0xff) << 16)
				| (((int) buffer[5] & 0xff) << 8) | ((int) buffer[6] & 0xff);
		byte payloadType = (byte) ((buffer[8] & 0xff) & 0x7F);
		pendingLength -= 12;

		if (pendingLength < 0) {
			// malformed length, wait for the next frame marker
			pendingLength = 0;
			parseState = 2;
			return;
		}

		switch (payloadType) {
		case 96: // H.264
		case 97:
		case 98:
		case 99:
		case 100:
			return;
		default:
			// ignore mjpeg, ulaw etc
			parseState = 5;
			skipBytes = pendingLength;
		}
	}

	/**
	 * Grows packetBuffer so extra more bytes fit after the current position, to at least double
	 * its capacity, keeping the bytes written so far; e.g. capacity 1000, 900 used and 300 more
	 * gives a 2000-byte buffer.
	 */
	private void ensureNalCapacity(int extra) {
		int used = packetBuffer == null ? 0 : packetBuffer.position();
		int needed = used + extra;
		if (packetBuffer == null || packetBuffer.limit() < needed) {
			int grownSize = packetBuffer == null ? needed : Math.max(needed, packetBuffer.capacity() * 2);
			ByteBuffer grown = ByteBuffer.allocate(grownSize);
			if (packetBuffer != null) {
				grown.put(packetBuffer.array(), 0, used);
			}
			packetBuffer = grown;
		}
	}

}
