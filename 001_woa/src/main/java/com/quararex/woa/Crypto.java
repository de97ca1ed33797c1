package com.quararex.woa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 上报数据与参数的编码。
 */
public class Crypto {

	/**
	 * Base64 text (no line breaks) of the first length bytes: the msg= value sent to
	 * sendBase64.shtm.
	 */
	public static String encrypt(byte[] data, int length) {
		return Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
	}

	/**
	 * Each byte is XORed with the UTF-8 bytes of the key, cycled, then Base64 encoded. XOR with
	 * the same key after Base64 decoding gives the bytes back.
	 */
	public static String encrypt(byte[] data, String key) throws UnsupportedEncodingException {
		byte[] keyBytes = key.getBytes("UTF-8");
		byte[] mixed = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			mixed[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
		}
		return encrypt(mixed, mixed.length);
	}
}
