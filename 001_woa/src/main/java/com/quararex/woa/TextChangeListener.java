package com.quararex.woa;

/**
 * 文本改变监听器
 */
public abstract class TextChangeListener {
	
	/**
	 * 当文本改变时
	 */
	public abstract void onTextChanged();

}
