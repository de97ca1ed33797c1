package com.quararex.woa;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	ConfirmClickListener(KeyInputListener kil) {
		owner=kil;
	}
	final KeyInputListener owner;	
	public void onClick(DialogInterface dialog, int whichButton) {
		// Reopens the dialog with the callback, activity, title, message and extra held by the
		// owner.
		UiDispatcher.showDialog(owner.owner.callBack,
				owner.owner.activity,owner.owner.title,owner.owner.message,owner.owner.extra);
	}
}
