/*
 * Dialog button handler for e-card login: reads the three position inputs from the layout and
 * either asks for the missing ones or starts the login with them.
 */
package com.quararex.woa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.quararex.woa.android.OpenAPI;

class ECardLoginClickListener implements android.content.DialogInterface.OnClickListener {

	ECardLoginClickListener(InputFormConfig owner, TableLayout layout) {
		this.owner=owner;
		this.layout=layout;
	}

	final TableLayout layout;
	final InputFormConfig owner;
	
	public void onClick(DialogInterface dialog, int which) {
		// Views with IDs 10, 11 and 12 must exist in layout; a missing one gives null and fails on
		// getText.
		EditText et1 = (EditText) layout.findViewById(10);
		EditText et2 = (EditText) layout.findViewById(11);
		EditText et3 = (EditText) layout.findViewById(12);

		String input1 = et1.getText().toString().trim();
		String input2 = et2.getText().toString().trim();
		String input3 = et3.getText().toString().trim();
		String[] inputs = { input1, input2, input3 };

		// 三个位置都填写后才进行e卡登录
		if (StringUtils.isBlank(input1) || StringUtils.isBlank(input2)
				|| StringUtils.isBlank(input3)) {
			// The alert's OK handler is given the entered values, blanks included.
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
			builder.setMessage("请输入所有提示位置的数字");
			builder.setPositiveButton("确定", new CountryPickListener(this,inputs));
			builder.show();
		} else {
			OpenAPI.eCardLogin(owner.callback,
			  inputs, owner.activity);
		}
	}

};
