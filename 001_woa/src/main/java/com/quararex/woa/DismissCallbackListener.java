/*
 * Dialog button handler that ends the input form: clears saved login data, cancels the dialog,
 * sets -10801017 and calls the form's callback.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class DismissCallbackListener implements android.content.DialogInterface.OnClickListener {

	DismissCallbackListener(InputFormConfig owner) {
		this.owner=owner;
	}
	final InputFormConfig owner;
	
	public void onClick(DialogInterface dialog, int which) {
		PrefsStore.clearLoginData(owner.activity);
		dialog.cancel();
		AppState.resultCode=-10801017;
		owner.callback.doCallBack();

	}
};
