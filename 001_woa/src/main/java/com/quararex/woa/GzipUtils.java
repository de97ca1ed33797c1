package com.quararex.woa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * gzip压缩工具。
 */
public class GzipUtils {

	/**
	 * Gzips the UTF-8 bytes of text. Each char of the result is one byte of the gzip data
	 * (ISO-8859-1), so getBytes("ISO-8859-1") gives the bytes back.
	 */
	public static String compress(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(text.getBytes("UTF-8"));
		gzip.close();
		return out.toString("ISO-8859-1");
	}
}
