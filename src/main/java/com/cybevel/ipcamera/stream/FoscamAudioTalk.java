/*
 * Runs two-way audio with a camera over a small binary protocol on two TCP connections to the same
 * host and port. The command socket logs in and negotiates a connection id, and the data socket
 * carries the audio. start() spawns a thread that logs in, obtains the id and then loops reading
 * the data socket, decoding ADPCM blocks into PCM that read() hands out one chunk at a time under
 * lock. onStart(), onAudioData() and onStop() drive the talk direction, whose queued buffers a
 * second thread encodes and sends in 160-byte packets. Both directions share the sockets, the
 * connection id, the keep-alive clock and the lock.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.CameraConfig;
import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class FoscamAudioTalk implements AudioStream, AudioCallback {
	/**
	 * Four-byte markers placed at the start of every command: the A form goes out on the command
	 * socket, the V form on the data socket for its login and talk packets.
	 */
	private byte[] commandMarkerA = { 'M', 'O', '_', 'O' };
	private byte[] commandMarkerV = { 'M', 'O', '_', 'V' };

	/**
	 * Guards socket writes, the talk queue and the hand-off of decoded chunks; read() waits on it
	 * and decodeAndPublish() notifies it.
	 */
	private Object lock = new Object();
	/**
	 * Set when a decoded chunk is published and cleared whenever read() returns or throws, so each
	 * wait covers one new chunk.
	 */
	private boolean chunkReady = false;
	/**
	 * Keeps receiveLoop() running; stop() clears it. The talk side also uses it to tell whether
	 * the listen side has already logged in the data socket and is sending keep-alives.
	 */
	private boolean streaming = false;

	/**
	 * Four-byte id copied from a camera reply, needed to log in the data socket; closeSockets()
	 * clears it so a new session negotiates it again.
	 */
	byte[] connectionId = null;

	Socket dataSocket = null;
	InputStream dataInput = null;
	OutputStream dataOutput = null;

	Socket cmdSocket = null;
	InputStream cmdInput = null;
	OutputStream cmdOutput = null;

	/**
	 * Codec byte taken from the talk-config header; only 0 is decoded, other values leave
	 * pcmSamples unchanged before filtering.
	 */
	byte adpcmCodecId = -1;

	int sampleRate;

	final static byte PARSING_STATE_OPT = 0;
	final static byte PARSING_STATE_TALK_CONFIG = 1;
	final static byte PARSING_STATE_PAYLOAD = 2;

	/**
	 * Incoming parser state, kept across reads so a header or payload may span several socket
	 * reads.
	 */
	int parseState = PARSING_STATE_OPT;
	int payloadLength = 0;
	int remainingBytes = 0;
	/**
	 * Shared assembly area for the 23-byte packet header and the 17-byte talk-config header; it is
	 * rewound after each so both start at position 0.
	 */
	ByteBuffer headerBuffer = ByteBuffer.allocate(150);
	/**
	 * Collects exactly 1000 ADPCM bytes per decode; allocated on the first talk-config header.
	 */
	ByteBuffer adpcmBuffer;

	/**
	 * Payload bytes of a non-audio packet still to be dropped.
	 */
	int skipBytes = 0;
	short[] pcmSamples = new short[G726Codec.VOICE_FRAME_SIZE];
	IirFilter filter = new IirFilter();
	/**
	 * Time of the last keep-alive; both threads compare it against 60 seconds so only one of them
	 * sends per interval.
	 */
	long lastKeepAliveTime;
	boolean talkActive = false;
	/**
	 * Tail of encoded audio shorter than one 160-byte packet, prepended to the next encoded
	 * buffer.
	 */
	byte[] pendingBytes = null;
	/**
	 * Set by onStart() so the send thread configures the encoder from the first queued buffer.
	 */
	boolean needEncoderInit;
	LinkedList<byte[]> talkQueue;
	int sequenceNumber;
	/**
	 * Base for the millisecond and second timestamps in outgoing talk packets.
	 */
	long startTime = System.currentTimeMillis();

	ICameraProxy cameraProxy;
	/**
	 * Last published PCM chunk; set to null on errors so a waiting read() throws instead of
	 * returning stale data.
	 */
	private short[] audioChunk;
	
	public FoscamAudioTalk(ICameraProxy cameraProxy) {
		this.cameraProxy = cameraProxy;
	}

	/**
	 * Streams incoming audio until stop() clears streaming or a read fails. The data socket is
	 * opened if needed and, unless talk already logged it in, logged in with the V marker, command
	 * 0 and the connection id. Each pass first sends a keep-alive (command 255) once 60 seconds
	 * have passed, then blocks on the data socket and feeds the bytes to parseIncoming().
	 */
	private void receiveLoop(OutputStream out, byte[] identifier) {

		lastKeepAliveTime = System.currentTimeMillis();
		try {
			Socket socket = dataSocket;
			if (socket == null) {
				openDataSocket();
				socket = dataSocket;
			}

			OutputStream dataOut = dataOutput;

			if (!isTalking()) {
				byte[] data = buildCommand(commandMarkerV, (short) 0, identifier.length, identifier);
				dataOut.write(data, 0, data.length);
				dataOut.flush();
			}

			// When the static dumpFile is set, the decoded PCM of this session is also written
			// there.
			if (dumpFile != null)
				dumpStream = new FileOutputStream(dumpFile);

			byte[] buffer = new byte[4096];
			while (streaming) {
				long now = System.currentTimeMillis();
				long elapsed = (now - lastKeepAliveTime) / 1000; // in seconds
				// Example: last keep-alive at 0 ms and now 60500 ms gives 60 seconds, so one is
				// sent.
				if (elapsed >= 60) {
					synchronized (lock) {
						lastKeepAliveTime = now;
						byte[] data = buildCommand(commandMarkerA, (short) 255, 0, null);

						out.write(data, 0, data.length);
						out.flush();

						if (!isTalking()) {
							dataOut.write(data, 0, data.length);
							dataOut.flush();
						}

						DebugLog.debug("FOSCAM keep alive");
					}
				}

				int count = dataInput.read(buffer);
				// End of stream becomes an exception so the catch below wakes any waiting reader
				// with a null chunk.
				if (count == -1) throw new EOFException();
				parseIncoming(buffer, count);

			}

		} catch (Exception err) {
			DebugLog.error(err.getMessage(), err);
			// Publishing null under the lock makes a blocked read() throw rather than wait
			// forever.
			synchronized (lock) {
				audioChunk = null;
				lock.notifyAll();
			}
		} finally {
			if (dumpStream != null) {
				try {
					dumpStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes one 1000-byte ADPCM block into the shared pcmSamples array, runs the IIR filter over
	 * it, and publishes that same array as audioChunk, waking one waiting read(). The next block
	 * overwrites the array, so a caller must use the chunk before the following decode.
	 */
	private void decodeAndPublish(byte[] buffer) {
		switch (adpcmCodecId) {
		case 0: {
			G726Codec.getCodec().decodeAdpcm(buffer, pcmSamples);

			if (dumpStream != null) {// dump raw pcm
				try {
					byte[] pcmBuffer = new byte[pcmSamples.length * 2];
					// Samples are stored little-endian, two bytes each.
					ByteBuffer.wrap(pcmBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcmSamples);
					dumpStream.write(pcmBuffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}// ADPCM_IMA_WS
			break;
		default:
			break;
		}

		filter.filter(pcmSamples);
		synchronized (lock) {
			audioChunk = pcmSamples;
			chunkReady = true;
			lock.notify();
		}
	}

	/**
	 * Byte-by-byte state machine over one read. OPT collects the 23-byte packet header: bytes 4-5
	 * give the opt code and bytes 15-18 the payload length. Opt 2 moves to TALK_CONFIG, which
	 * collects a 17-byte header whose byte 12 is the codec id and bytes 13-16 the audio length.
	 * Any other opt moves to PAYLOAD with the whole payload marked for skipping. PAYLOAD returns
	 * to OPT when remainingBytes reaches 0.
	 */
	private void parseIncoming(byte[] buffer, int count) {

		for (int i = 0; i < count; i++) {
			switch (parseState) {
			case PARSING_STATE_OPT:
				headerBuffer.put(buffer[i]);
				if (headerBuffer.position() == 23) {
					byte[] header = new byte[23];
					((Buffer) headerBuffer).position(0);
					headerBuffer.get(header, 0, header.length);

					short opt = ProtocolUtils.readLittleEndianShort(header, 4);
					if (opt == 255) {
						DebugLog.debug("FOSCAM opt: " + opt);
					}
					payloadLength = ProtocolUtils.readLittleEndianInt(header, 15);

					if (opt != 2) {
						parseState = PARSING_STATE_PAYLOAD;
						skipBytes = payloadLength; // skip payload
						remainingBytes = payloadLength;
					} else {
						parseState = PARSING_STATE_TALK_CONFIG;
					}
					((Buffer) headerBuffer).rewind();
				}
				break;
			case PARSING_STATE_TALK_CONFIG:
				headerBuffer.put(buffer[i]);
				if (headerBuffer.position() == 17) {
					byte[] header = new byte[17];
					((Buffer) headerBuffer).position(0);
					headerBuffer.get(header, 0, header.length);

					adpcmCodecId = header[12];
					remainingBytes = ProtocolUtils.readLittleEndianInt(header, 13);

					parseState = PARSING_STATE_PAYLOAD;
					// The decoder is initialised once, together with the buffer allocation, so
					// later talk-config headers keep the decoder state.
					if (adpcmBuffer == null) {
						adpcmBuffer = ByteBuffer.allocate(1000);
						G726Codec.getCodec().initAdpcm(G726Codec.AdpcmCodecId.CODEC_ID_ADPCM_IMA_WS, 0, 0);
					}

					((Buffer) headerBuffer).rewind();
				}
				break;
			case PARSING_STATE_PAYLOAD:
				if (skipBytes > 0) {
					skipBytes--;
					remainingBytes--;
				} else {
					// Copies as much as this read, the packet and the free buffer space allow;
					// e.g. 4096 bytes read, i = 40, 500 remaining and 1000 free gives 500. The
					// index then jumps past the copied bytes, minus one for the loop increment.
					int len = Math.min(count - i, remainingBytes);
					len = Math.min(len, adpcmBuffer.remaining());
					adpcmBuffer.put(buffer, i, len);
					remainingBytes -= len;
					i += len - 1;
				}

				// A full block is decoded even in mid-packet, and the buffer is rewound so the
				// next bytes start a new block.
				if (adpcmBuffer != null && adpcmBuffer.remaining() == 0) {
					decodeBuffer();
					((Buffer) adpcmBuffer).rewind();
				}

				if (remainingBytes == 0) {
					parseState = PARSING_STATE_OPT;
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Builds a command: bytes 0-3 the marker, 4-5 the command code, 6-14 zero, 15-18 and 19-22 the
	 * length little-endian (written twice), then the payload. The array is always len + 23 bytes,
	 * and a null payload leaves the trailing len bytes zero. Example: the login with 26 bytes of
	 * user and password gives a 49-byte command.
	 */
	private byte[] buildCommand(byte[] opt, short cmd, int len, byte[] payload) {
		byte[] buf = new byte[len + 4 + 15 + 4];
		// 0-3 4 bytes = opt
		int i;
		for (i = 0; i <= 3; i++)
			buf[i] = opt[i];

		// 4-5
		byte[] bcmd = ProtocolUtils.shortToBytes(cmd);
		for (i = 0; i < bcmd.length; i++)
			buf[i + 4] = bcmd[i];

		// 6-14
		int index = 4 + bcmd.length;
		index += 9;

		// 15-18
		byte[] blen = ProtocolUtils.intToLittleEndianBytes(len);
		for (i = 0; i < blen.length; i++)
			buf[i + index] = blen[i];

		index += blen.length;

		// 19-22
		for (i = 0; i < blen.length; i++)
			buf[i + index] = blen[i];

		index += blen.length;

		if (payload != null) {
			for (i = 0; i < payload.length; i++) {
				buf[i + index] = payload[i];
			}
		}
		return buf;
	}

	/**
	 * Opens the command socket and logs in under lock: command 0, then user and password each
	 * padded to 13 bytes as command 2, then command 0x10. Each reply is a 23-byte header whose
	 * bytes 15-18 give a body length, and a body whose first short is non-zero aborts with an
	 * exception.
	 */
	private void loginCommandSocket() throws Exception {
		synchronized (lock) {
			CameraConfig config = cameraProxy.getConfig();
			String host = cameraProxy.getHost();
			String sport = cameraProxy.getPort();

			int port = Integer.parseInt(sport);

			cmdSocket = new Socket(host, port);
			OutputStream out = cmdOutput = cmdSocket.getOutputStream();

			// login
			byte[] data = buildCommand(commandMarkerA, (short) 0, 0, null);
			out.write(data, 0, data.length);
			out.flush();

			int len;
			byte[] header = new byte[23];
			InputStream in = cmdSocket.getInputStream();
			cmdInput = in;

			in.read(header);

			len = ProtocolUtils.readLittleEndianInt(header, 15);
			// A missing body, or one of 1000 bytes or more, skips the result check for this step,
			// while for the credentials below it is treated as a failure.
			if (len > 0 && len < 1000) {
				byte[] buffer = new byte[len];
				in.read(buffer);
				short resp = ProtocolUtils.readLittleEndianShort(buffer, 0);
				if (resp != 0)
					throw new Exception("Camera refused to log in, err code=" + resp);
			}

			// username/password
			byte[] userBytes = ProtocolUtils.stringToPaddedBytes(config.user, 13); // username,
			byte[] passwordBytes = ProtocolUtils.stringToPaddedBytes(config.password, 13); // password
			data = ProtocolUtils.concat(userBytes, passwordBytes);
			data = buildCommand(commandMarkerA, (short) 2, 26, data);

			out.write(data, 0, data.length);
			out.flush();

			header = new byte[23];
			in.read(header);
			len = ProtocolUtils.readLittleEndianInt(header, 15);
			if (len > 0 && len < 1000) {
				byte[] buffer = new byte[len];
				in.read(buffer);
				short resp = ProtocolUtils.readLittleEndianShort(buffer, 0);
				if (resp != 0)
					throw new Exception("Username or password wrong, error code=" + resp);
			} else
				throw new Exception("Cannot verify username and password");

			data = buildCommand(commandMarkerA, (short) 0x10, 0, null);
			out.write(data, 0, data.length);
			out.flush();
			// read and discard two replies
			for (int i = 0; i < 2; i++) {

				header = new byte[23];
				in.read(header);

				len = ProtocolUtils.readLittleEndianInt(header, 15);
				if (len > 0) {
					byte[] buffer = new byte[len];
					in.read(buffer);
				}
			}
		}
	}

	/**
	 * Opens the data connection to the same host and port as the command socket; the port string
	 * must parse as an integer or NumberFormatException is thrown.
	 */
	private void openDataSocket() throws IOException {

		synchronized (lock) {
			String host = cameraProxy.getHost();
			String sport = cameraProxy.getPort();

			int port = Integer.parseInt(sport);

			dataSocket = new Socket(host, port);

			dataInput = dataSocket.getInputStream();
			dataOutput = dataSocket.getOutputStream();
		}

	}

	/**
	 * Runs a listening session on a new thread. It logs in if needed, sends command 8 with payload
	 * byte 2, and takes the connection id from bytes 2-5 of the reply body when its opt is 9 and
	 * no id is held yet. receiveLoop() then blocks for the whole session; once it returns, command
	 * 10 goes out on the command socket. Any failure publishes a null chunk to wake read().
	 */
	private void startHandshake() {
		new Thread() {

			@Override
			public void run() {

				try {
					if (cmdSocket == null) {
						loginCommandSocket();
					}

					byte[] optData = new byte[] { 0x2 };


					byte[] buffer = buildCommand(commandMarkerA, (short) 8, 1, optData);

					cmdOutput.write(buffer, 0, buffer.length);
					cmdOutput.flush();

					int len;

					byte[] header = new byte[23];
					cmdInput.read(header);
					len = ProtocolUtils.readLittleEndianInt(header, 15);

					short opt = ProtocolUtils.readLittleEndianShort(header, 4);
					boolean hasIdentifier = connectionId != null;

					if (len > 0) {
						buffer = new byte[len];
						cmdInput.read(buffer);
						if (!hasIdentifier) {
							if (opt == 9) {
								connectionId = new byte[4];
								System.arraycopy(buffer, 2, connectionId, 0, 4);
							}
						}
					}

					// An id left from talk is reused; the reply then only needs reading.
					if (!hasIdentifier && connectionId == null)
						throw new Exception("Unable to get connection Id");

					receiveLoop(cmdOutput, connectionId);

					buffer = buildCommand(commandMarkerA, (short) 10, 0, null);
					cmdOutput.write(buffer, 0, buffer.length);
					cmdOutput.flush();
				} catch (Exception err) {
					DebugLog.error(err.getMessage(), err);
					synchronized (lock) {
						audioChunk = null;
						lock.notifyAll();
					}
				}
			}

		}.start();
	}

	private void decodeBuffer() {
		decodeAndPublish(adpcmBuffer.array());
	}

	OutputStream dumpStream;
	public static File dumpFile;

	/**
	 * Sets streaming before the thread starts so the loop condition in receiveLoop() holds on its
	 * first check.
	 */
	@Override
	public void start() {
		streaming = true;

		startHandshake();
	}

	@Override
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Closes each stream and socket on its own, ignoring errors, so one failed close does not keep
	 * the rest open. Clearing connectionId and the socket fields makes the next start or onStart
	 * log in again.
	 */
	private void closeSockets() {
		connectionId = null;

		try {
			if (cmdInput != null)
				cmdInput.close();
		} catch (Exception e) {
		}

		try {
			if (cmdOutput != null)
				cmdOutput.close();
		} catch (Exception e) {
		}

		try {
			if (cmdSocket != null && !cmdSocket.isClosed())
				cmdSocket.close();
		} catch (Exception e) {
		}

		try {
			if (dataInput != null)
				dataInput.close();
		} catch (Exception e) {
		}

		try {
			if (dataOutput != null)
				dataOutput.close();
		} catch (Exception e) {
		}

		try {
			if (dataSocket != null && !dataSocket.isClosed())
				dataSocket.close();
		} catch (Exception e) {
		}
		cmdSocket = null;
		dataSocket = null;

	}

	/**
	 * The listen loop ends after its current read returns. The sockets stay open while talk is
	 * active, for onStop() to close later. The notify wakes a read() blocked on the lock.
	 */
	@Override
	public void stop() {

		streaming = false;

		if (!isTalking()) {
			closeSockets();
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	public AudioCallback asDataSource() {
		return this;
	}

	public boolean isTalking() {
		return talkActive;
	}

	/**
	 * Queues raw audio for the send thread only while talk is active; data arriving before
	 * onStart() finishes is dropped.
	 */
	@Override
	public void onAudioData(byte[] data) {

		if (talkActive) {
			synchronized (lock) {
				talkQueue.add(data);
			}
		}
	}

	/**
	 * Starts talk: ensures both sockets exist, sends command 11 with a one-byte zero body, and
	 * reads the result code from the reply body (0 success, 2 too many connections, others
	 * unsupported). On success the connection id is taken from the reply unless the listen side
	 * already holds one. If not streaming, the data socket is logged in here. talkActive is set
	 * only after that, so onAudioData() then starts queueing.
	 */
	@Override
	public void onStart() {
		try {
			DebugLog.debug("foscam talk: get cmdSocket ");

			if (cmdSocket == null)
				loginCommandSocket();

			DebugLog.debug("foscam talk: get dataSocket ");

			if (dataSocket == null)
				openDataSocket();

			byte[] buffer = buildCommand(commandMarkerA, (short) 11, 1, null);

			// send request data talk command
			DebugLog.debug("foscam talk : request to talk: " + ProtocolUtils.toHexString(buffer));

			cmdOutput.write(buffer, 0, buffer.length);
			cmdOutput.flush();

			int responseLen;
			byte[] header = new byte[23];
			cmdInput.read(header);
			responseLen = ProtocolUtils.readLittleEndianInt(header, 15);

			DebugLog.debug("foscam talk : request to talk returned data len =" + responseLen);

			if (responseLen > 0) {
				byte[] response = new byte[responseLen];
				cmdInput.read(response);
				short resultCode = ProtocolUtils.readLittleEndianShort(response, 0);

				switch (resultCode) {
				case 0: // success
					if (connectionId == null) { // means audio streaming not yet started
						connectionId = new byte[4];
						System.arraycopy(response, 2, connectionId, 0, connectionId.length);
					}
					break;
				case 2:
					throw new Exception("Exceed maximum number of connections.");

				default:
					throw new Exception("Your camera does not support talk.");
				}
			}

			// Also reached when the reply has no body and no listen session supplied an id.
			if (connectionId == null) {
				throw new Exception("Unable to get connection Id for talk");
			}

			if (!streaming) { // audio streaming not active, login to data socket now
				DebugLog.debug("foscam talk : audio not yet started, send login to data socket");

				buffer = buildCommand(commandMarkerV, (short) 0, connectionId.length, connectionId);

				synchronized (lock) {
					dataOutput.write(buffer, 0, buffer.length);
					dataOutput.flush();
				}
			}

			sequenceNumber = 0;
			needEncoderInit = true;
			talkQueue = new LinkedList<>();
			talkActive = true;

			DebugLog.debug("foscam talk : starting new thread for sending talk buffer");

			// new thread
			startSendThread();

		} catch (Exception err) {
			DebugLog.error(err.getMessage(), err);
			talkActive = false;
			synchronized (lock) {
				audioChunk = null;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Send loop: while talkActive holds, it takes at most one queued buffer per 100 ms. The first
	 * buffer after onStart() supplies the sample rate and play rate in its first four bytes to set
	 * up the encoder. Buffers are resampled to 8000 Hz when sampleRate differs, encoded, prefixed
	 * with the last round's leftover, and cut into 160-byte packets, with a shorter tail kept as
	 * pendingBytes. Example: 330 encoded bytes send two packets and keep 10. A failure is logged
	 * and wakes waiters, and the loop continues.
	 */
	private void startSendThread() {
		new Thread() {

			@Override
			public void run() {
				while (talkActive) {
					if (talkQueue.size() > 0) {
						try {
							byte[] buffer;
							synchronized (lock) {
								buffer = talkQueue.poll();
							}

							if (buffer == null) {
								DebugLog.debug("foscam talk : buffer is null");
								continue;
							}

							DebugLog.debug("foscam talk : incoming buffer, size=" + buffer.length);

							if (needEncoderInit) {
								needEncoderInit = false;

								DebugLog.debug("foscam talk : init encoder");

								short sampleRate = ProtocolUtils.readLittleEndianShort(buffer, 0);
								short playRate = ProtocolUtils.readLittleEndianShort(buffer, 2);

								G726Codec.getCodec().adpcm2EncodeInit(sampleRate, playRate);
							}

							// With no listen session running, the keep-alive is sent from here
							// instead.
							if (!streaming) {
								synchronized (lock) {
									long now = System.currentTimeMillis();
									long elapsed = (now - lastKeepAliveTime) / 1000; // in seconds
									if (elapsed >= 60) {
										lastKeepAliveTime = now;
										byte[] data = buildCommand(commandMarkerA, (short) 255, 0, null);
										cmdOutput.write(data, 0, data.length);
										cmdOutput.flush();
									}
								}
							}

							if (sampleRate != 8000) {
								buffer = ProtocolUtils.resample(buffer, sampleRate, 8000);
							}

							// encode to adpcm
							byte[] adpcm2Buffer = new byte[buffer.length / 4];
							int len = G726Codec.getCodec().encodeAdpcm2(buffer, adpcm2Buffer);

							DebugLog.debug("foscam talk : encoded buffer:" + adpcm2Buffer.length + " encoded return: " + len);

							if (pendingBytes != null) {
								adpcm2Buffer = ProtocolUtils.concat(pendingBytes, adpcm2Buffer);
								pendingBytes = null;
							}

							int timeStamp = (int) (System.currentTimeMillis() - startTime);
							int packetCount = 0;

							// send data, chunk size = 160
							for (int i = 0; i < adpcm2Buffer.length; i += 160) {
								byte[] dataTemp = new byte[160];
								int chunkLength = Math.min(160, adpcm2Buffer.length - i);
								if (chunkLength < 160) {
									pendingBytes = new byte[chunkLength];
									System.arraycopy(adpcm2Buffer, i, pendingBytes, 0, chunkLength);
									break;
								} else {
									System.arraycopy(adpcm2Buffer, i, dataTemp, 0, chunkLength);
								}

								// packet for 160 bytes
								// packet size = 17 + 160 = 177

								int dataTimeStamp = timeStamp + packetCount * 40;
								byte[] data = buildDataPacket(dataTimeStamp, sequenceNumber, dataTemp);
								// 177 is the 17-byte data header plus 160 audio bytes, sent with
								// the V marker and command 3.
								data = buildCommand(commandMarkerV, (short) 3, 177, data);

								synchronized (lock) {
									dataOutput.write(data, 0, data.length);
									dataOutput.flush();
								}

								sequenceNumber++;
								packetCount++;
							}
						} catch (Exception err) {
							DebugLog.error(err.getMessage(), err);
							synchronized (lock) {
								lock.notifyAll();
							}
						}

					}
					// avoid busy wait
					try {
						sleep(100);
					} catch (InterruptedException e) {
						DebugLog.error(e.getMessage(), e);
					}
				}
			}

		}.start();
	}

	/**
	 * Lays out a talk packet: bytes 0-3 the millisecond timestamp, 4-7 the sequence number, 8-11
	 * whole seconds since startTime, byte 12 zero, 13-16 the data length, all little-endian, then
	 * the data.
	 */
	byte[] buildDataPacket(int timeStamp, int sequenceNumber, byte[] dataTemp) {
		byte[] header = new byte[17 + dataTemp.length];
		int index = 0;
		int i;

		byte[] btimeStamp = ProtocolUtils.intToLittleEndianBytes(timeStamp);

		for (i = 0; i < btimeStamp.length; i++) {
			header[i + index] = btimeStamp[i];
		}
		index += btimeStamp.length;

		byte[] bsequence = ProtocolUtils.intToLittleEndianBytes(sequenceNumber);

		for (i = 0; i < bsequence.length; i++) {
			header[i + index] = bsequence[i];
		}

		index += bsequence.length;

		byte[] ts = ProtocolUtils.intToLittleEndianBytes((int) (System.currentTimeMillis() - startTime) / 1000);

		for (i = 0; i < ts.length; i++) {
			header[i + index] = ts[i];
		}

		index += ts.length;
		++index; // 1 byte

		byte[] len = ProtocolUtils.intToLittleEndianBytes(dataTemp.length);
		for (i = 0; i < len.length; i++) {
			header[i + index] = len[i];
		}

		index += len.length;

		if (dataTemp != null) {
			for (i = 0; i < dataTemp.length; i++) {
				header[i + index] = dataTemp[i];
			}
		}

		return header;
	}

	/**
	 * Clearing talkActive first ends the send thread's loop and stops queueing, then command 13
	 * tells the camera. The sockets close only if no listen session still needs them.
	 */
	@Override
	public void onStop() {
		try {
			talkActive = false;

			byte[] buffer = buildCommand(commandMarkerA, (short) 13, 0, null);

			cmdOutput.write(buffer, 0, buffer.length);
			cmdOutput.flush();

			DebugLog.debug("foscam talk : send stop command");

			if (!streaming) {
				closeSockets();
			}
		} catch (Exception err) {
			DebugLog.error(err.getMessage(), err);
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * While streaming, the first pass waits on the lock unless a chunk is already flagged; the
	 * second pass returns audioChunk, or throws if an error published null. When not streaming it
	 * returns whatever chunk is held at once. chunkReady is cleared on every exit, so the next
	 * call waits for a fresh chunk.
	 */
	@Override
	public short[] read() throws IOException {
		boolean firstPass = true;

		try {
			while (true) {
				if (streaming && firstPass) {
					if (!chunkReady) {
						try {
							synchronized (lock) {
								lock.wait();
							}
						} catch (InterruptedException e) {
							// An interrupt just restarts the wait.
							continue;
						}
					}
					firstPass = false;
				} else {
					if (audioChunk == null) {
						throw new IOException("Audio chunk not ready");
					}
					return audioChunk;
				}
			}
		} finally {
			chunkReady = false;
		}
	}
}
