package com.quararex.woa;

/**
 * http请求返回信息类
 */
public class HttpResponse {

	/**
	 * 返回主体内容
	 */
	private String body = "";

	/**
	 * 返回代码
	 */
	private int code = 0;
	
	/**
	 * 获取返回代码
	 * 
	 * @return
	 */
	public int getCode() {
		// Stays 0 unless set; fetchConfig accepts only code 0 as a good response.
		return code;
	}

	/**
	 * 设置返回代码
	 * 
	 * @param code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 获取主体内容
	 * 
	 * @return
	 */
	public String getBody() {
		return body;
	}

	/**
	 * 设置主体内容
	 * 
	 * @param body
	 */
	public void setBody(String body) {
		this.body = body;
	}

}
