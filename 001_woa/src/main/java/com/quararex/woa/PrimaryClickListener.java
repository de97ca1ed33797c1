package com.quararex.woa;

import android.content.DialogInterface;

/**
 * Dialog button handler that reopens the mobile number input dialog, using the callback and
 * activity of the submit listener's parent.
 */
class PrimaryClickListener implements DialogInterface.OnClickListener{
	final MobileSubmitListener holder;

	PrimaryClickListener(MobileSubmitListener listener){
		this.holder = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CountryCodeUtil.showMobileInputDialog(holder.parent.callback, holder.parent.activity);
	}
}
