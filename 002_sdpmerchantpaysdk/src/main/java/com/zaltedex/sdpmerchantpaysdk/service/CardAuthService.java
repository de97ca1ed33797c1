/*
 * A single shared HTTP client that sends form parameters as a UTF-8 POST and parses the whole
 * response body as one JSON object.
 */
package com.zaltedex.sdpmerchantpaysdk.service;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付服务的 HTTP 客户端：以表单 POST 参数，返回应答的 JSON。
 */
public final class CardAuthService {

	/**
	 * There is one instance per process, so every caller shares the pooled connection manager
	 * below.
	 */
	private static final CardAuthService instance = new CardAuthService();

	/**
	 * Android 自带旧版 org.apache.http.conn.ssl 类，会遮住 httpclient 的同名类（SSLConnectionSocketFactory
	 * 因此无法初始化），所以连接管理器只注册 http。
	 */
	private final CloseableHttpClient client = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	public static CardAuthService getInstance() {
		return instance;
	}

	public final JSONObject post(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException, JSONException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// The handler reads the body whatever the HTTP status is; new JSONObject throws
		// JSONException when the body is not a JSON object, for example an HTML error page.
		String body = client.execute(post, response -> EntityUtils.toString(response.getEntity(), "UTF-8"));
		return new JSONObject(body);
	}
}
