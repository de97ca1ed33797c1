/*
 * Runnable that builds and shows a dialog asking for a verification code in one input field; OK
 * passes the field to VerifyCodeSubmitListener and Cancel goes to CancelClickListener, each given
 * this task for its activity and callback.
 */
package com.quararex.woa;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.quararex.woa.android.CallBack;

final class VerifyCodeDialogTask implements Runnable{
    VerifyCodeDialogTask(Activity activity,CallBack callback) {
    	this.callback=callback;
	this.activity=activity;
 }
	final Activity activity;
final CallBack callback;
    public void run() {
	 	TableLayout mainLayout = new TableLayout(activity);
		mainLayout.setStretchAllColumns(true);
		// Columns stretch to the dialog width, with 10-pixel side padding.
		mainLayout.setPadding(10, 0, 10, 0);
		final TableRow titleRow = new TableRow(activity);
		titleRow.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView titleLabel = new TextView(activity);
		titleLabel.setText("请输入验证码");
		titleRow.addView(titleLabel);
		mainLayout.addView(titleRow, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		final TableRow inputRow = new TableRow(activity);
		inputRow.setGravity(Gravity.CENTER_HORIZONTAL);
		EditText verifyCodeEt = new ChangeNotifyEditText(activity);
		verifyCodeEt.setOnKeyListener(new VerifyCodeKeyListener(this,verifyCodeEt,mainLayout));
		// The field is a ChangeNotifyEditText with ID 111, under which it can be found in
		// mainLayout.
		verifyCodeEt.setId(111);
		inputRow.addView(verifyCodeEt);
		mainLayout.addView(inputRow, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请输入验证码");
		builder.setView(mainLayout);

		builder.setPositiveButton("确定", new VerifyCodeSubmitListener(this,verifyCodeEt));
		builder.setNegativeButton("取消", new CancelClickListener(this));

		// Not cancelable: back or an outside touch won't close it, so the user must pick OK or
		// Cancel.
		builder.setCancelable(false);
		builder.show();
    }
}
