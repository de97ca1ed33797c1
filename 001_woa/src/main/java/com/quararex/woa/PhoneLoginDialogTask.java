/*
 * Runnable that builds and shows the mobile number dialog: a title, an optional country code
 * spinner, and a digits-only field prefilled from the SIM. Its OK and Cancel buttons go to
 * MobileSubmitListener and MobileDialogCancelListener, which receive this task and so reach the
 * activity and callback held here.
 */
package com.quararex.woa;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import com.quararex.woa.android.CallBack;

final class  PhoneLoginDialogTask  implements  Runnable{
    final Activity activity;
    final CallBack callback;

	PhoneLoginDialogTask(Activity activity,CallBack callback){
		this.callback= callback;
		this.activity=activity;
		
	}	
	    public void  run(){

	TableLayout mainLayout = new TableLayout(activity);
	mainLayout.setStretchAllColumns(true);
	mainLayout.setPadding(10, 0, 10, 0);
	final TableRow titleRow = new TableRow(activity);
	titleRow.setGravity(Gravity.CENTER_HORIZONTAL);
	TextView titleLabel = new TextView(activity);
	titleLabel.setText("请输入手机号码");
	titleRow.addView(titleLabel);
	mainLayout.addView(titleRow, new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
	// The spinner row appears only when AppState.showCountrySpinner is set; resetLoginState turns
	// it on.
	if (AppState.showCountrySpinner){
		final TableRow spinnerRow = new TableRow(activity);
		spinnerRow.setGravity(Gravity.CENTER_HORIZONTAL);
		// If the country list can't be built the error is logged and the dialog is shown without
		// the spinner row.
		try {
			Spinner spinner = new Spinner(activity);
			ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item,
					CountryCodeUtil.getCountryCodes(activity));
			
			spinner.setAdapter(adapter);
			spinner.setId(102);
			spinnerRow.addView(spinner);

			mainLayout.addView(spinnerRow, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		} catch (Exception e) {
			Logger.logWarnWithError("MobileLoginUI", "显示国家代码列表出错", e);
		}
		}

		final TableRow inputRow = new TableRow(activity);
		inputRow.setGravity(Gravity.CENTER_HORIZONTAL);
		EditText mobileInputEt = new ChangeNotifyEditText(activity);
		mobileInputEt.setOnKeyListener(new MobileInputKeyListener(this,mobileInputEt,mainLayout));
		// ID 101, with the spinner's 102, lets code holding mainLayout find these views again.
		mobileInputEt.setId(101);

		// Prefilled with the number SimUtil reports for the device.
		mobileInputEt.setText(SimUtil.getPhoneNumber(activity));

		// Accepts digits only, with no sign or decimal point.
		mobileInputEt.setKeyListener(new DigitsKeyListener(false, false));
		inputRow.addView(mobileInputEt);
		mainLayout.addView(inputRow, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("请输入手机号码");
		builder.setView(mainLayout);

		builder.setPositiveButton("确定", new MobileSubmitListener(this,mainLayout));
		builder.setNegativeButton("取消", new MobileDialogCancelListener(this));
		// Not cancelable, so the dialog ends only through one of its two buttons.
		builder.setCancelable(false);
		builder.show();

}
}
