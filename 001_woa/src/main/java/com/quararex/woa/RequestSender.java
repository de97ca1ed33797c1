/*
 * Posts a form-encoded body over plain HTTP and wraps the outcome in an HttpResponse. Its code
 * distinguishes no network, no connection, a non-200 status and an unreadable body. sendRequest
 * owns the connection and disconnects it on every path once the setup has succeeded.
 * responseCharset picks the text encoding, and readBody drains and closes the stream.
 */
package com.quararex.woa;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SDK的http请求（POST表单）。
 * <p/>
 * 返回代码: 0 成功, -10801303 手机没有联网, -10801304 连接不上后台服务, -10801305 HTTP响应异常,
 * -10801306 响应数据异常；无法发起请求时返回null。
 */
public class RequestSender {

	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 30000;

	/**
	 * POSTs the a=b&c=d params, as bytes of charset, to "http://" + host + path. The answer is
	 * read in the charset the server names, else in charset.
	 */
	public static HttpResponse sendRequest(Context context, String host,
			String path, String params, String charset) {
		HttpResponse response = new HttpResponse();
		// Checked first, so an offline phone gets -10801303 without a connection ever being
		// opened.
		if (!PrefsStore.isNetworkAvailable(context)) {
			response.setCode(-10801303);
			return response;
		}

		HttpURLConnection conn = null;
		byte[] data;
		try {
			data = params.getBytes(charset);
			conn = (HttpURLConnection) new URL("http://" + host + path)
					.openConnection();
			conn.setRequestMethod("POST");
		} catch (Exception e) {
			Logger.logWarnWithError("RequestSender", "无法发起请求[" + host + path
					+ "]: ", e);
			// Returns null, not a coded response, when the charset is unsupported or the URL
			// cannot be built.
			return null;
		}

		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + charset);
			// The body is sent with a fixed Content-Length rather than buffered or chunked, so
			// data.length must match the bytes written.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			int status;
			try {
				// Failing to get a status, for example on a refused connection, is reported as no
				// connection.
				status = conn.getResponseCode();
			} catch (IOException e) {
				Logger.logWarnWithError("RequestSender", "连接不上后台服务[" + host
						+ path + "]: ", e);
				response.setCode(-10801304);
				return response;
			}

			if (status != HttpURLConnection.HTTP_OK) {
				// A non-200 status keeps -10801305 whether or not its error body can be read.
				response.setCode(-10801305);
				try {
					response.setBody(readBody(conn.getErrorStream(),
							responseCharset(conn, charset)));
				} catch (Exception e) {
					// 没有可读的响应内容
				}
				return response;
			}

			try {
				response.setBody(readBody(conn.getInputStream(),
						responseCharset(conn, charset)));
			} catch (Exception e) {
				Logger.logWarnWithError("RequestSender", "读取响应内容出错[" + host
						+ path + "]: ", e);
				// A body that cannot be read after a 200 becomes -10801306.
				response.setCode(-10801306);
			}
			return response;
		} catch (IOException e) {
			Logger.logWarnWithError("RequestSender", "连接不上后台服务[" + host + path
					+ "]: ", e);
			response.setCode(-10801304);
			return response;
		} finally {
			conn.disconnect();
		}
	}

	private static String responseCharset(HttpURLConnection conn,
			String charset) {
		String contentType = conn.getContentType();
		if (contentType != null) {
			int pos = contentType.toLowerCase().indexOf("charset=");
			if (pos >= 0) {
				// The search ignores case, and anything after the next ';' is dropped; for
				// example, "text/html; charset=GBK; x=1" gives "GBK".
				return contentType.substring(pos + 8).split(";")[0].trim();
			}
		}
		return charset;
	}

	private static String readBody(InputStream in, String charset)
			throws IOException {
		if (in == null) {
			// A missing stream, which getErrorStream can return, yields an empty body.
			return "";
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int len;
			while ((len = in.read(chunk)) != -1) {
				buf.write(chunk, 0, len);
			}
			return new String(buf.toByteArray(), charset);
		} finally {
			in.close();
		}
	}
}
