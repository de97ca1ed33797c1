/*
 * Extends EditText to report text changes when the view redraws. Each onDraw compares the current
 * text with the last text seen and calls the listener if they differ, so several edits between two
 * draws produce one callback.
 */
package com.quararex.woa;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 能够通知文本改变的编辑框
 */
public class ChangeNotifyEditText extends EditText {
	
	/**
	 * 文本改变监听器
	 */
	private TextChangeListener listener = null;
	
	/**
	 * 最后的文本
	 */
	private String lastText;
	
	public ChangeNotifyEditText(Context context) {
		super(context);
	}
	
	public ChangeNotifyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// lastText starts null and is updated only while a listener is set, so the first draw
		// after a listener is set always fires.
		if (listener != null && !getText().toString().equals(lastText)) {
			lastText = getText().toString();
			listener.onTextChanged();
		}
	}
	
	public void setTextChangeListener(TextChangeListener listener) {
		this.listener = listener;
	}
}
