/*
 * Takes no parameters, so outcomes are read from shared state after it fires.
 */
package com.quararex.woa.android;

/**
 * 外部程序实现的回调接口。SDK的操作完成后调用doCallBack，结果通过OpenAPI.getStatus等方法获取。
 */
public interface CallBack {

	void doCallBack();
}
