/*
 * Turns a camera's multipart HTTP audio into filtered 16-bit PCM blocks that a caller pulls with
 * read(). start() launches one background thread that opens the request and feeds each 4096-byte
 * read to processData. processData is a two-state parser whose fields only that thread touches. It
 * sends every complete chunk to decodeChunk, which decodes, filters and publishes a copy under
 * lock. read() waits on that lock on the caller's thread, and stop(), end of stream and read
 * errors all wake it, so a caller never blocks after the stream ends.
 */
package com.cybevel.ipcamera.stream;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.audio.G726Codec;
import com.cybevel.ipcamera.audio.IirFilter;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.domain.impl.PanasoniciPro;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;

/**
 * Streams camera audio over HTTP: a reader thread splits the multipart body into parts, gathers
 * part payloads into fixed-size chunks and decodes each full chunk into 16-bit PCM for read().
 */
public class G726AudioStream implements AudioStream {

	ICameraProxy camera;
	private InputStream audioStream;

	/**
	 * Guards pcmSamples and frameReady between the reader thread and read(); decodeChunk, stop()
	 * and the error paths all notify on it.
	 */
	private Object lock = new Object();
	/**
	 * Set to true for each decoded chunk; read() clears it on every return or throw.
	 */
	private boolean frameReady = false;
	private boolean stopped = false;
	/**
	 * This default stays in effect until a header names another codec. It also sets the chunk size
	 * when the first header that carries a length names no codec.
	 */
	ICameraProxy.SupportedCodec codec = ICameraProxy.SupportedCodec.G726_32BIT;
	/**
	 * Null before the first chunk and again after a reader error; read() turns null into an
	 * IOException.
	 */
	private short[] pcmSamples;
	private String boundary;

	public G726AudioStream(ICameraProxy camera) {
		this.camera = camera;
	}

	/**
	 * Returns the part's Content-Length, or -1 when it is missing or not an integer. Also sets
	 * codec and skipBytes, and allocates chunkBuffer once, on the first header that carries a
	 * length.
	 */
	private int parseHeader(byte[] headerBytes) {
		String header = new String(headerBytes);
		DebugLog.debug("parse header: " + header);
		String[] lines = header.split("\r\n");
		int contentLength = -1;
		for (String line : lines) {
			int idx = line.indexOf(':');
			// Needs a colon with at least one character after it. The boundary line and empty
			// lines have no colon and are ignored.
			if (idx != -1 && idx < line.length() - 1) {
				String name = line.substring(0, idx);
				String value = line.substring(idx + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					try {
						// A malformed number leaves -1, or the value from an earlier
						// Content-Length line.
						contentLength = Integer.parseInt(value);
					} catch (Exception e) {
					}
				}
				// Each header line sets codec again, so with a fixed camera format skipBytes is 36
				// for every part. With a detected format it stays at 0 for G.726.
				if (camera.getAudioFormat() == ICameraProxy.SupportedCodec.NULL){
					// codec is not fixed by the camera, detect it from the Content-Type
					if (name.equalsIgnoreCase("Content-Type")) {
						// Matching is by substring. For example, "audio/g711u" contains "711" and,
						// lowercased, "g711u", so it selects u-law. A "711" value with no law
						// marker leaves codec unchanged unless the camera is a PanasoniciPro.
						if (value.contains("711")) {
							if (value.toLowerCase().contains("a-law") || value.toLowerCase().contains("g711a") || value.toLowerCase().contains("g.711a")) {// g711a
								codec = ICameraProxy.SupportedCodec.G711_ALAW;
								skipBytes = 36;
							} else if (value.toLowerCase().contains("u-law") || value.toLowerCase().contains("g711u") || value.toLowerCase().contains("g.711mu")) {
								codec = ICameraProxy.SupportedCodec.G711_ULAW;
								skipBytes = 36;
							}else if (camera instanceof PanasoniciPro){
								codec = ICameraProxy.SupportedCodec.G711_ULAW;
								skipBytes = 36;
							}
						}else if (value.toLowerCase().contains("pcm")){
							codec = ICameraProxy.SupportedCodec.PCM;
							skipBytes = 36;
						} else if (value.contains("726")) {
							codec = ICameraProxy.SupportedCodec.G726_32BIT;
							// Only "726-24" selects the 24-bit variant, and any other 726 value
							// stays 32-bit. Neither G.726 branch touches skipBytes.
							if (value.contains("726-24"))
								codec = ICameraProxy.SupportedCodec.G726_24BIT;
						} else if (value.toLowerCase().contains("basic")) {// ulaw
							codec = ICameraProxy.SupportedCodec.G711_ULAW;
							skipBytes = 36;
						}
					}
				}else {
					// Content-Type is ignored entirely when the camera reports a fixed format.
					codec = camera.getAudioFormat();
					skipBytes = 36;
				}
			}
		}
		// Sizes are picked so one chunk decodes to 2000 samples, filling decodeBuffer: PCM 4000
		// bytes / 2 = 2000, G.711 2000 bytes at one byte each, G.726-32 1000 bytes * 8 / 4 bits =
		// 2000, G.726-24 750 * 8 / 3 = 2000. The size is fixed by the first codec seen.
		if (contentLength != -1 && chunkBuffer == null) {
			int len = 2000;
			switch (codec) {
				case G726_16BIT:
					break;
				case G726_24BIT:
					len = 750;
					break;
				case G726_32BIT:
					len = 1000;
					break;
				case G711_ALAW:
					break;
				case G711_ULAW:
					break;
				case PCM:
					len = 4000;
					break;
				default:
			}
			chunkBuffer = ByteBuffer.allocate(len);
		}
		DebugLog.debug("Length " + contentLength + ", codec: " + codec.name());
		// -1 keeps processData in header search, so the part's payload is never copied.
		return contentLength;
	}

	/**
	 * Static, so it is shared by every instance. When it is set before a reader opens, each full
	 * chunk's raw bytes are also written to this file.
	 */
	public static File dumpFile;
	/**
	 * Opened and closed by the reader thread; decodeChunk writes to it.
	 */
	OutputStream fileOut;

	private void startReader() {
		new Thread() {
			public void run() {
				try {
					// The request runs on the new thread, so start() returns at once.
					String audioUrl = camera.getAudioUrl();
					HttpResponse res = camera.getClient().doGet(audioUrl, null, null);

					Header type = res.getEntity().getContentType();
					DebugLog.debug("content type: " + type.getValue());

					HeaderElement[] elements = type.getElements();
					for (HeaderElement el : elements) {
						if (el.getName().equalsIgnoreCase("boundary"))
							boundary = el.getValue();
					}

					DebugLog.debug("boundary: " + boundary);

					audioStream = res.getEntity().getContent();
					if (dumpFile != null) {
						fileOut = new FileOutputStream(dumpFile);
					}
					// processData keeps its state across calls, so a header or a chunk may span
					// several reads.
					byte[] buf = new byte[4096];
					while (!stopped) {
						try {
							int count = audioStream.read(buf);
							// End of stream takes the same path as an error, so waiting readers
							// are released with null samples.
							if (count == -1) throw new EOFException();
							processData(buf, count);
						} catch (Exception e) {
							DebugLog.error(e.getMessage(), e);
							// Null samples plus notifyAll make every waiting read() throw instead
							// of blocking.
							synchronized (lock) {
								pcmSamples = null;
								lock.notifyAll();
							}
							break;
						}
					}
					// Reached after an error, end of stream or stop().
					if (audioStream != null) {
						try {
							audioStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (fileOut != null)
						fileOut.close();
				} catch (Exception e) {
					// Covers failures before the loop, such as the request or opening dumpFile,
					// and a failing fileOut.close(). Readers are released the same way as inside
					// the loop.
					DebugLog.error(e.getMessage(), e);
					synchronized (lock) {
						pcmSamples = null;
						lock.notifyAll();
					}
				}
			}
		}.start();
	}

	/**
	 * Allocated by parseHeader and then reused: processData rewinds it after every decode and
	 * never reallocates it.
	 */
	ByteBuffer chunkBuffer;
	short[] decodeBuffer = new short[G726Codec.VOICE_FRAME_SIZE];
	/**
	 * A header over 150 bytes never shows a whole terminator. When the buffer fills, it is logged
	 * and rewound, and matching restarts in the middle of that header.
	 */
	ByteBuffer headerBuffer = ByteBuffer.allocate(150);
	int state = 0; // 0-header, 1-read chunk
	/**
	 * Bytes left in the current part; state 1 counts it down to exactly 0.
	 */
	int contentLength = -1;
	static final byte[] headerTerminator = "\r\n\r\n".getBytes();
	/**
	 * Set by parseHeader and consumed one byte at a time before the next payload is copied.
	 */
	int skipBytes = 0;

	/**
	 * State 0 collects header bytes until CRLFCRLF. State 1 drops skipBytes bytes, then copies
	 * payload into chunkBuffer. Chunks ignore part boundaries: one chunk can hold the tail of one
	 * part and the head of the next.
	 */
	private void processData(byte[] tmp, int count) {
		for (int i = 0; i < count; i++) {
			switch (state) {
				case 0:
					// Everything since the last part is gathered here, including the CRLF and
					// boundary line before the headers. parseHeader drops lines that have no
					// colon.
					headerBuffer.put(tmp[i]);
					// Checks only the last four bytes, so the terminator is found the moment it is
					// complete.
					if (headerBuffer.position() > 4) {
						int p = headerBuffer.position();
						headerBuffer.position(headerBuffer.position() - 4);
						int k;
						for (k = 0; k < headerTerminator.length; k++) {
							if (headerBuffer.get() != headerTerminator[k])
								break;
						}

						// Restores the write position after the look-back read.
						headerBuffer.position(p);
						if (k == headerTerminator.length) {
							int oldP = headerBuffer.position();
							headerBuffer.rewind();
							// Holds everything from the buffer start through the terminator.
							byte[] data = new byte[oldP];
							headerBuffer.get(data, 0, oldP);
							// Position 0 lets the next header overwrite this one.
							headerBuffer.rewind();
							contentLength = parseHeader(data);
							// A header without Content-Length keeps state 0 and the buffer is
							// reused for the next header.
							if (contentLength != -1) {
								state = 1;
							}
						} else if (headerBuffer.remaining() == 0) {
							// Logs the whole backing array, including bytes left over from earlier
							// headers.
							DebugLog.debug("Failed to parse header: " + new String(headerBuffer.array()));
							headerBuffer.rewind();
						}
					}
					break;
				case 1:
					// Skipped bytes still count against the part's Content-Length.
					if (skipBytes > 0) {
						skipBytes--;
						contentLength--;
					} else {
						// Copies as much as the read, the part and the chunk all allow. The loop's
						// own i++ supplies the last step, hence b - 1.
						int b = Math.min(count - i, contentLength);
						b = Math.min(b, chunkBuffer.remaining());
						// For example, with count 4096, i 100, contentLength 3000 and 1000 bytes
						// free, b is 1000. The chunk fills, i jumps to 1099 and contentLength
						// drops to 2000. A part with Content-Length 0 gives b = 0, and then i +=
						// -1 cancels i++, so the same byte is parsed again in state 0.
						chunkBuffer.put(tmp, i, b);
						contentLength -= b;
						i += (b - 1);
					}
					if (chunkBuffer.remaining() == 0) {
						decodeChunk();
						// rewind resets the position without clearing the data; the next chunk
						// overwrites every byte before it is decoded again.
						chunkBuffer.rewind();
					}
					// At the exact end of the part the parser returns to header search, even
					// mid-read. The rest of buf is then read as the next header.
					if (contentLength == 0)
						state = 0;
					break;
				default:
			}
		}
	}

	/**
	 * Always decodes the whole array, so the chunk must be full.
	 */
	private void decodeChunk() {
		// The whole backing array is decoded, so its length is always the size parseHeader picked.
		byte[] tmp = chunkBuffer.array();
		DebugLog.debug("decode " + tmp.length);

		if (fileOut != null) {
			try {
				// Dump failures are printed, and decoding goes on.
				fileOut.write(tmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		switch (codec) {
			case G726_16BIT:
				G726Codec.getCodec().decode2(tmp, decodeBuffer,
						G726Codec.SAMPLE_RATE_16BIT);
				break;
			case G726_24BIT:
				G726Codec.getCodec().decode2(tmp, decodeBuffer,
						G726Codec.SAMPLE_RATE_24BIT);
				break;
			case G726_32BIT:
				G726Codec.getCodec().decode2(tmp, decodeBuffer,
						G726Codec.SAMPLE_RATE_32BIT);
				break;
			case G711_ALAW:
				G726Codec.getCodec().decode711(tmp, decodeBuffer,
						G726Codec.TYPE_G711_ALAW);
				break;
			case G711_ULAW:
				G726Codec.getCodec().decode711(tmp, decodeBuffer,
						G726Codec.TYPE_G711_ULAW);
				break;
			case PCM:
				// Reads the bytes as little-endian 16-bit samples, so 4000 bytes give 2000 shorts.
				ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decodeBuffer);
				break;
			default:

		}

		DebugLog.debug("audio format: " + codec.toString());

		audioProcessor.filter(decodeBuffer);
		DebugLog.debug("decoded samples: " + decodeBuffer.length);
		synchronized (lock) {
			// A copy is handed out, so the next chunk does not overwrite samples a caller still
			// holds.
			pcmSamples = decodeBuffer.clone();
			frameReady = true;
			// notify wakes a single waiting read(), so each chunk goes to one waiter.
			lock.notify();
		}
	}

	/**
	 * Created on demand by asDataSource, then returned on every later call.
	 */
	AudioCallback talkStream;

	@Override
	public void start() {
		// Returns at once; connecting and parsing happen on the reader thread.
		startReader();
	}

	/**
	 * One filter instance runs on every decoded chunk before it is published.
	 */
	IirFilter audioProcessor = new IirFilter();

	/**
	 * Blocks until a chunk is decoded, or until stop or a read error. Throws if there are no
	 * samples yet or after an error.
	 */
	@Override
	public short[] read() throws IOException {
		try {
			synchronized (lock) {
				// stopped is tested before waiting, so a read() after stop() does not block.
				while (!stopped && !frameReady) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt does not end the wait; the loop waits again.
						continue;
					}
					// one wake-up is enough, also when it came from stop() or a read error
					break;
				}
				// After stop(), this returns the last decoded chunk again if there was one;
				// otherwise it throws.
				if (pcmSamples == null)
					throw new IOException("Audio chunk not ready");
				return pcmSamples;
			}
		} finally {
			// Cleared even on throw, so each call waits for a fresh notification.
			frameReady = false;
		}
	}

	@Override
	public void stop() {
		// The reader loop checks stopped between reads, so it exits after its current read
		// returns.
		stopped = true;
		synchronized (lock) {
			lock.notify();
		}
		// Closing the stream unblocks a pending read. Any exception here is ignored, including
		// when the stream was never opened.
		try {
			audioStream.close();
		} catch (Exception e) {
		}
	}

	@Override
	public AudioCallback asDataSource() {
		// Created lazily and only for the Maygion talk type. Otherwise this returns null.
		if (talkStream == null && camera.supportTalk()) {
			switch (camera.getTalkStreamType()) {
				case Maygion:
					talkStream = new RtspTalkSender(camera);
					break;
			}
		}
		return talkStream;
	}
}
