/*
 * Pairs XOR masking with Base64Util so that share-link text round-trips as ASCII.
 */
package com.cybevel.ipcamera.ui;

import java.nio.charset.Charset;

/**
 * Two-way encoding of text for share links. The UTF-8 bytes are XORed with the secret and the
 * key, then written as URL-safe Base64, so the result is plain ASCII and survives getBytes() and
 * new String(). decode with the same secret and key gives the text back.
 */
public class StringCodec {
	static final Charset UTF8 = Charset.forName("UTF-8");

	final String secret;

	public StringCodec(String secret) {
		this.secret = secret;
	}

	public String encode(String clear, String key) {
		return Base64Util.encode(xor(clear.getBytes(UTF8), key), false);
	}

	public String decode(String encoded, String key) throws AppException {
		return new String(xor(Base64Util.decode(encoded), key), UTF8);
	}

	// XOR is its own inverse, so the same pass encodes and decodes.
	private byte[] xor(byte[] data, String key) {
		// The mask repeats over the data. With secret "ab" and key "c" the mask is "abc", so data
		// byte 3 uses 'a' again.
		byte[] mask = (secret + key).getBytes(UTF8);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ mask[i % mask.length]);
		}
		return out;
	}
}
