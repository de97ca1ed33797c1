/*
 * Dialog button handler that cancels the dialog, records a fixed negative result code in the
 * shared state, then runs the owner's callback.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class CancelCallBackListener implements DialogInterface.OnClickListener {
	final ToastRunnable owner;
	
	CancelCallBackListener(ToastRunnable owner){
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		// The code is set before the callback runs, so the callback can read it from AppState.
		AppState.resultCode = -10801017;
		owner.callback.doCallBack();
	}	
}
