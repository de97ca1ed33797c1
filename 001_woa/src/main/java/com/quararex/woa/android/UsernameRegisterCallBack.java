package com.quararex.woa.android;

/**
 * 个性化账号注册的回调接口。
 */
public interface UsernameRegisterCallBack {

	/**
	 * @param resultCode 返回代码，0表示成功
	 * @param resultMsg 返回信息
	 * @param username 注册的账号
	 * @param extParamOut 自定义返回参数
	 */
	void doCallBack(int resultCode, String resultMsg, String username,
			String extParamOut);
}
