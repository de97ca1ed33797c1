package com.quararex.woa;

/**
 * SDK使用的字符编码
 */
public class Encodings {

	/**
	 * 请求参数默认编码
	 */
	public static final String DEFAULT_CHARSET = "UTF-8";
}
