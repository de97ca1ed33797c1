/*
 * Holds a country code with its name, both set once by the constructor and then only read.
 */
package com.quararex.woa;

/**
 * 国家代码及名称
 */
public class CountryCode {

	private String code;

	private String name;

	public CountryCode(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
