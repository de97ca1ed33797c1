package com.quararex.woa.android;

/**
 * 判断账号是否存在的回调接口。
 */
public interface UsernameExistsCallBack {

	/**
	 * @param resultCode 返回代码，0表示查询成功
	 * @param resultMsg 返回信息
	 * @param username 查询的账号
	 * @param existing 账号是否存在
	 * @param extParamOut 自定义返回参数
	 */
	void doCallBack(int resultCode, String resultMsg, String username,
			boolean existing, String extParamOut);
}
