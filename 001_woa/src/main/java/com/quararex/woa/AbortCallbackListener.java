/*
 * Dialog button handler that abandons login: clears stored login data, closes the dialog, records
 * -10801017 and resumes the owner's callback.
 */
package com.quararex.woa;

import android.content.DialogInterface;

class AbortCallbackListener implements android.content.DialogInterface.OnClickListener {

	AbortCallbackListener(DialogRunnable owner) {
		this.owner=owner;
	}
	final DialogRunnable owner;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PrefsStore.clearLoginData(owner.activity);
		dialog.cancel();
		AppState.resultCode=-10801017;
		owner.callback.doCallBack();
	}
}
