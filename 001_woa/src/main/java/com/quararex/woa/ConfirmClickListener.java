package com.quararex.woa;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	ConfirmClickListener(KeyInputListener owner) {
		this.owner=owner;
	}
	final KeyInputListener owner;	
	public void onClick(DialogInterface dialog, int whichButton) {
		// Reopens the dialog with the callback, activity, challenge, positions and extra held by the
		// owner.
		UiDispatcher.showDialog(owner.owner.callback,
				owner.owner.activity,owner.owner.challenge,owner.owner.dynamicKey,owner.owner.extraData);
	}
}
